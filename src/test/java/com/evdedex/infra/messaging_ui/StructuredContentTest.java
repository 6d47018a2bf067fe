/*
 * Builds views from structured-content JSON with ViewBuilderVisitor and checks the resulting view
 * tree, click handling and errors under Robolectric's native graphics. build parses the JSON into
 * elements, lets the visitor walk them and returns the visitor's root. The visitor's click
 * listener and container callbacks record into this instance's clicks and sizes lists. One test
 * checks a card's children and its button and map actions. Another checks a carousel on its own
 * and nested in a layout, and the last that unknown types are refused.
 */
package com.evdedex.infra.messaging_ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evdedex.infra.Infra;
import com.evdedex.infra.messaging_ui.uicomponents.list.OnSCActionClickListener;
import com.evdedex.infra.messaging_ui.uicomponents.structuredcontent.visitor.ViewBuilderVisitor;
import com.evdedex.infra.sdkstatemachine.init.InfraInitData;
import com.evdedex.infra.ui.view.ui.RoundedCornersLayout;
import com.google.android.gms.maps.MapView;
import com.evdedex.messaging.structuredcontent.model.elements.BaseElement;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StructuredContentTest {

    /**
     * Single quotes are accepted by the lenient org.json parser, so the JSON sits in a Java string
     * without escapes. The card holds an image, two styled texts, a map with a link action and a
     * bare link. It ends with a row of two buttons, one with metadata and a link, the other with
     * no click.
     */
    static final String CARD = "{'type':'vertical','elements':["
            + "{'type':'image','url':'file:///none.png','tooltip':'shoe'},"
            + "{'type':'text','text':'Running shoe','style':{'bold':true,'size':'large'}},"
            + "{'type':'text','text':'Light and fast','style':{'color':'#606060'}},"
            + "{'type':'map','la':32.07,'lo':34.78,'tooltip':'store','click':{'actions':[{'type':'link','uri':'geo:32.07,34.78'}]}},"
            + "{'type':'link','uri':'https://example.test'},"
            + "{'type':'horizontal','elements':["
            + "{'type':'button','title':'Buy','style':{'border-color':'#1E6FD9'},'click':{'metadata':[{'type':'ExternalId','id':'buy-1'}],"
            + "'actions':[{'type':'link','uri':'https://shop.test/buy'}]}},"
            + "{'type':'button','title':'Later'}]}]}";

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Metadata arrays passed to the click listener, as JSON text, in click order.
     */
    private final List<String> clicks = new ArrayList<>();
    /**
     * Heights the visitor reports through onChangeContainerSize.
     */
    private final List<Integer> sizes = new ArrayList<>();

    @Before
    public void setUp() {
        Infra.instance.init(context, new InfraInitData(null, null));
    }

    private ViewGroup build(String json) throws Exception {
        // Clicks and container sizes go into this test's lists; the left padding is fixed at 24,
        // which the carousel test reads back.
        ViewBuilderVisitor visitor = new ViewBuilderVisitor(context, "4711", new OnSCActionClickListener() {
            @Override
            public void onClick(JSONArray metadata) {
                clicks.add(metadata.toString());
            }
        }, new ViewBuilderVisitor.StructuredContentContainerOperations() {
            public void onChangeContainerSize(int height) {
                sizes.add(height);
            }

            public int getLeftPadding() {
                return 24;
            }

            public void showTimestamp(boolean isVisible) {
            }

            public void showAvatar(boolean isVisible) {
            }
        });
        // Parsing throws for unknown element or action types; accept then builds the views inside
        // the visitor.
        BaseElement.parse(new JSONObject(json)).accept(visitor);
        return visitor.getViewGroup();
    }

    @Test
    public void layoutBecomesViewsAndButtonActionReachesItsListener() throws Exception {
        ViewGroup root = build(CARD);
        // Runs the work the views posted to the main looper before they are drawn and inspected.
        shadowOf(Looper.getMainLooper()).idle();
        Screens.save(root, 600, "sc_card");

        // image, separator, text, text, separator, map, separator, row (the link draws nothing)
        assertEquals(8, root.getChildCount());
        // The image comes wrapped in a rounded-corner layout, with the ImageView as its first
        // child.
        RoundedCornersLayout image = (RoundedCornersLayout) root.getChildAt(0);
        assertTrue(image.getChildAt(0) instanceof ImageView);
        assertEquals("Running shoe", ((TextView) root.getChildAt(2)).getText().toString());
        assertEquals("Light and fast", ((TextView) root.getChildAt(3)).getText().toString());
        // The map sits as the first child of a wrapper group.
        MapView map = (MapView) ((ViewGroup) root.getChildAt(5)).getChildAt(0);
        assertEquals("type 1, marker Destination (32.07,34.78), camera (32.07,34.78) zoom 15.0", map.toString());
        // The map's tooltip, followed by a newline, becomes its content description.
        assertEquals("store\n", map.getContentDescription());
        LinearLayout row = (LinearLayout) root.getChildAt(7);
        assertEquals(LinearLayout.HORIZONTAL, row.getOrientation());
        Button buy = (Button) row.getChildAt(0);
        assertEquals("Buy", buy.getText().toString());
        // The second button is the row's third child.
        assertEquals("Later", ((Button) row.getChildAt(2)).getText().toString());

        buy.performClick();
        // The button's metadata array reaches the listener exactly as given in the JSON.
        assertEquals("[{\"type\":\"ExternalId\",\"id\":\"buy-1\"}]", clicks.get(0));
        Intent opened = shadowOf(context).getNextStartedActivity();
        // The same click also starts an activity for the button's link uri.
        assertEquals("https://shop.test/buy", opened.getDataString());
        map.performClick();
        // The map's link action opens the geo uri; clicks staying at 1 below shows the map click
        // reported no metadata.
        assertEquals("geo:32.07,34.78", shadowOf(context).getNextStartedActivity().getDataString());
        // "Later" has no click: no listener, nothing reported
        assertTrue(!row.getChildAt(2).hasOnClickListeners());
        assertEquals(1, clicks.size());
    }

    @Test
    public void carouselShowsOneCardPerPageAndNestedCarouselJoinsItsLayout() throws Exception {
        String carousel = "{'type':'carousel','padding':10,'elements':[" + CARD + ",{'type':'vertical','elements':[{'type':'text','text':'Second'}]}]}";
        // A carousel at the top level yields a ViewPager as the root.
        ViewPager pager = (ViewPager) build(carousel);
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(pager); // pages are made once attached
        Screens.save(pager, 600, "sc_carousel");
        assertEquals(2, pager.getChildCount());
        // The left padding is 24, the container's getLeftPadding value, not the carousel's own
        // padding of 10.
        assertEquals(24, pager.getPaddingLeft());
        // The first height the visitor reported to the container.
        assertEquals(100, (int) sizes.get(0));

        ViewGroup root = build("{'type':'vertical','elements':[{'type':'text','text':'Pick one'}," + carousel + "]}");
        // A nested carousel is added as the layout's last child, after the text.
        assertTrue(root.getChildAt(root.getChildCount() - 1) instanceof ViewPager);
    }

    @Test
    public void unknownTypesAreRefused() throws Exception {
        // An unknown element type, and an unknown action type inside an otherwise known button.
        for (String json : new String[]{"{'type':'video'}", "{'type':'button','title':'x','click':{'actions':[{'type':'call'}]}}"}) {
            try {
                build(json);
                // AssertionError is not caught below, so a build that does not throw fails the
                // test and names the input.
                throw new AssertionError(json);
            } catch (IllegalArgumentException expected) {
                assertTrue(expected.getMessage().startsWith("unknown"));
            }
        }
        // A webview element is not refused but yields no view group.
        assertNull(build("{'type':'webview','url':'x'}"));
    }
}
