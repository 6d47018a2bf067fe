/*
 * Checks the SOAP client against a local marketing server. The reply's elements come back as a map
 * of Java values typed by each xsi:type. A SOAP fault gives an empty map, and a body that is not a
 * SOAP envelope gives null.
 */
package com.torvaria.android.v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.MarketingServer;

@RunWith(RobolectricTestRunner.class)
public class SoapServiceTest {

    @Test
    public void callMethodReturnsTheTypedValuesOfTheReply() throws Exception {
        MarketingServer server = new MarketingServer();
        // Only services added here are answered; the second test adds none, so its call to
        // nms:unknown ends in a fault.
        server.addSoapService("nms:rtEvent");
        // callMethod returns only once the reply is parsed, which is why the server can be stopped
        // before the result is checked.
        Map<String, Object> result = new SoapService("nms:rtEvent", server.url() + "soaprouter.jsp")
                .callMethod("PushEvent", Arrays.<Object>asList("Zoë & co", 5, true, 2.5d));
        server.stop();

        assertEquals("Zoë & co", result.get("p1"));
        assertEquals(5, result.get("p2"));
        assertEquals(true, result.get("p3"));
        assertEquals(2.5d, result.get("p4"));
        // an element without xsi:type is kept with no value
        assertTrue(result.containsKey("action"));
        assertNull(result.get("action"));
    }

    @Test
    public void faultGivesNoValuesAndMalformedReplyGivesNull() throws Exception {
        MarketingServer server = new MarketingServer();
        assertTrue(new SoapService("nms:unknown", server.url() + "soaprouter.jsp")
                .callMethod("PushEvent", Arrays.<Object>asList("a")).isEmpty());
        server.stop();

        MockWebServer plain = new MockWebServer();
        // HTTP 200 is the MockResponse default, so the client gets a successful answer whose body
        // is HTML, not a SOAP envelope.
        plain.enqueue(new MockResponse().setBody("<html>router down"));
        assertNull(new SoapService("nms:rtEvent", plain.url("/soaprouter.jsp").toString())
                .callMethod("PushEvent", Arrays.<Object>asList("a")));
        plain.shutdown();
    }
}
