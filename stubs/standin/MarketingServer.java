/*
 * Stand-in server (for tests and the launcher; not part of the app): the marketing SDK's server,
 * on okhttp's MockWebServer at 127.0.0.1. The SDK reaches it through its host setters
 * (Torvaria.setMarketingHost / setTrackingHost with url()), SoapService through the router URL its
 * caller passes (url() + "soaprouter.jsp"). Every answer is computed from the request:
 * - POST nms/mobile/1/registerAndroid.jssp: a form; "Error=1" for an integration key not added
 *   with addApp, "Error=2" without a registration token, else the device is kept per token and
 *   the answer is "Success".
 * - GET r/?id=h<hex delivery id>,<user key>,<1 received|2 opened>: kept as a tracking event.
 * - POST soaprouter.jsp: a SOAP 1.1 RPC call (text/xml, SOAPAction "<namespace>#<method>" matching
 *   the body, namespace added with addSoapService). The answer <method>Response holds each
 *   parameter again as p1, p2... with its xsi:type, and the SOAPAction in an element without a
 *   type; anything else gets a SOAP fault.
 */
package standin;

import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class MarketingServer extends Dispatcher {

    private static final String SOAP_ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

    /** One tracking call: the delivery id, the user key and the event (1 received, 2 opened). */
    public static class TrackingEvent {
        public final int deliveryId;
        public final String userKey;
        public final int event;

        TrackingEvent(int deliveryId, String userKey, int event) {
            this.deliveryId = deliveryId;
            this.userKey = userKey;
            this.event = event;
        }
    }

    private final MockWebServer mServer = new MockWebServer();
    private final Set<String> mApps = new HashSet<>();
    private final Map<String, Map<String, String>> mDevices = new HashMap<>();
    private final List<TrackingEvent> mEvents = new ArrayList<>();
    private final Set<String> mSoapServices = new HashSet<>();
    private int mAnswered;

    public MarketingServer() throws IOException {
        mServer.setDispatcher(this);
        mServer.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    /** The server's base URL, ending in "/". */
    public String url() {
        return mServer.url("/").toString();
    }

    public synchronized void addApp(String integrationKey) {
        mApps.add(integrationKey);
    }

    /** A namespace the SOAP router serves; a call to any other gets a fault. */
    public synchronized void addSoapService(String namespace) {
        mSoapServices.add(namespace);
    }

    /** The registration form last kept for this token, or null. */
    public synchronized Map<String, String> device(String registrationToken) {
        return mDevices.get(registrationToken);
    }

    public synchronized List<TrackingEvent> events() {
        return new ArrayList<>(mEvents);
    }

    /** Waits (10 s at most) until this many requests were answered; the SDK calls from its own threads. */
    public synchronized int awaitAnswered(int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (mAnswered < count && System.currentTimeMillis() < end) {
            wait(100);
        }
        return mAnswered;
    }

    public void stop() throws IOException {
        mServer.shutdown();
    }

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        MockResponse response = answer(request);
        mAnswered++;
        notifyAll();
        return response;
    }

    private MockResponse answer(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        String path = url.encodedPath();
        try {
            if (path.equals("/nms/mobile/1/registerAndroid.jssp") && "POST".equals(request.getMethod())) {
                return register(form(request.getBody().readUtf8()));
            }
            if (path.equals("/r/") && "GET".equals(request.getMethod())) {
                return track(url.queryParameter("id"));
            }
            if (path.equals("/soaprouter.jsp") && "POST".equals(request.getMethod())) {
                return soap(request);
            }
        } catch (Exception e) {
            return new MockResponse().setResponseCode(400).setBody(String.valueOf(e));
        }
        return new MockResponse().setResponseCode(404).setBody("no such service");
    }

    private MockResponse register(Map<String, String> form) {
        if (!mApps.contains(form.get("mobileAppUuid"))) {
            return new MockResponse().setBody("Error=1\n");
        }
        String token = form.get("registrationToken");
        if (token == null || token.isEmpty()) {
            return new MockResponse().setBody("Error=2\n");
        }
        mDevices.put(token, form);
        return new MockResponse().setBody("Success\n");
    }

    private MockResponse track(String id) {
        String[] parts = id == null ? new String[0] : id.split(",", -1);
        if (parts.length != 3 || !parts[0].startsWith("h")) {
            return new MockResponse().setResponseCode(400).setBody("bad id");
        }
        mEvents.add(new TrackingEvent(Integer.parseInt(parts[0].substring(1), 16), parts[1], Integer.parseInt(parts[2])));
        return new MockResponse().setResponseCode(200);
    }

    private MockResponse soap(RecordedRequest request) throws Exception {
        String contentType = request.getHeader("Content-Type");
        if (contentType == null || !contentType.startsWith("text/xml")) {
            return new MockResponse().setResponseCode(415).setBody("SOAP 1.1 wants text/xml");
        }
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Element envelope = factory.newDocumentBuilder()
                .parse(new InputSource(new StringReader(request.getBody().readUtf8()))).getDocumentElement();
        Element call = firstElement(firstElement(envelope));
        String namespace = call.getNamespaceURI() == null ? "" : call.getNamespaceURI().replaceFirst("^urn:", "");
        String action = request.getHeader("SOAPAction");
        if (!(namespace + "#" + call.getLocalName()).equals(action)) {
            return fault("SOAPAction " + action + " does not name " + call.getLocalName());
        }
        if (!mSoapServices.contains(namespace)) {
            return fault("no service " + namespace);
        }
        StringBuilder values = new StringBuilder();
        int n = 0;
        for (Node child = call.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element && child.getLocalName().equals("param")) {
                Element param = (Element) child;
                String name = "p" + (++n);
                values.append("<").append(name).append(" xsi:type='").append(param.getAttributeNS(XSI, "type")).append("'>")
                        .append(inner(param)).append("</").append(name).append(">");
            }
        }
        values.append("<action>").append(escape(action)).append("</action>");
        return new MockResponse().setHeader("Content-Type", "text/xml; charset=utf-8")
                .setBody(envelope("<ns:" + call.getLocalName() + "Response xmlns:ns='urn:" + escape(namespace) + "'>"
                        + values + "</ns:" + call.getLocalName() + "Response>"));
    }

    private static MockResponse fault(String text) {
        return new MockResponse().setResponseCode(500).setHeader("Content-Type", "text/xml; charset=utf-8")
                .setBody(envelope("<SOAP-ENV:Fault><faultcode>SOAP-ENV:Client</faultcode><faultstring>"
                        + escape(text) + "</faultstring></SOAP-ENV:Fault>"));
    }

    private static String envelope(String body) {
        return "<?xml version='1.0' encoding='utf-8'?><SOAP-ENV:Envelope xmlns:SOAP-ENV='" + SOAP_ENV
                + "' xmlns:xsi='" + XSI + "' xmlns:xsd='http://www.w3.org/2001/XMLSchema'><SOAP-ENV:Body>"
                + body + "</SOAP-ENV:Body></SOAP-ENV:Envelope>";
    }

    private static Element firstElement(Element parent) {
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                return (Element) child;
            }
        }
        throw new IllegalArgumentException("no element in " + parent.getLocalName());
    }

    /** The element's content written again: text escaped, child elements without namespaces. */
    private static String inner(Node node) {
        StringBuilder xml = new StringBuilder();
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                xml.append("<").append(child.getLocalName()).append(">").append(inner(child)).append("</").append(child.getLocalName()).append(">");
            } else if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
                xml.append(escape(child.getNodeValue()));
            }
        }
        return xml.toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;");
    }

    private static Map<String, String> form(String body) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        return form;
    }
}
