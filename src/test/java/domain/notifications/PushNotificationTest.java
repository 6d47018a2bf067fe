/*
 * Drives push messages through the FCM service and the main screen under Robolectric, checking
 * what the user sees and what the marketing server records. Each test hands a data map to push,
 * which calls onMessageReceived and idles the main looper. It then opens MainActivity with the
 * intent a notification would launch, and fakes the end of a page load with pageLoaded, since the
 * push dialog waits for it. setUp resets the process-wide broadcast manager and points the SDK's
 * marketing and tracking hosts at a fresh MarketingServer; tearDown stops it and destroys every
 * screen opened.
 */
package domain.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.torvaria.android.v1.Torvaria;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.MarketingServer;
import ui.main.MainActivity;
import ui.main.presenters.GeofencingPresenter;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

    private final List<ActivityController<MainActivity>> activities = new ArrayList<>();
    private MarketingServer server;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        // receivers of screens left open by earlier tests stay in this process-wide instance
        java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // Nulling the static field makes the next getInstance build a fresh, empty manager.
        instance.set(null, null);
        server = new MarketingServer();
        Torvaria.getInstance().setMarketingHost(server.url());
        Torvaria.getInstance().setTrackingHost(server.url());
        notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        for (ActivityController<MainActivity> activity : activities) {
            // Each opened screen goes through pause, stop and destroy, so none carries over into
            // the next test.
            activity.pause().stop().destroy();
        }
    }

    @Test
    public void marketingPushIsNotifiedTrackedAndShownAfterThePageLoads() throws Exception {
        push(data("Spins", "Ten free spins", "promotion", "255", "user-7"));
        // awaitAnswered gives the number of answered requests; one is expected from receiving the
        // push alone, before any screen opens.
        assertEquals(1, server.awaitAnswered(1));
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Spins", notification.extras.getString(Notification.EXTRA_TITLE));

        // getSavedIntent is the intent inside the notification's PendingIntent, so this opens the
        // screen as a tap would.
        MainActivity activity = open(shadowOf(notification.contentIntent).getSavedIntent());
        // Opening adds a second event: the first carries the push's deliveryId, the second its
        // userKey, with event codes 1 then 2.
        assertEquals(2, server.awaitAnswered(2));
        assertEquals(255, server.events().get(0).deliveryId);
        assertEquals("user-7", server.events().get(1).userKey);
        assertEquals(1, server.events().get(0).event);
        assertEquals(2, server.events().get(1).event);

        // No dialog yet: the message waits until the page has finished loading.
        assertNull(ShadowDialog.getLatestDialog());
        WebView webView = pageLoaded(activity);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Ten free spins", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Confirming the dialog makes the web view load the push's url, checked once queued
        // main-thread work has run.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://vegas.example/spins", shadowOf(webView).getLastLoadedUrl());

        // Hiding removes the notification posted when the push arrived.
        NotificationUI.hideNotification(activity);
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void runningScreenShowsPushAtOnceAndBlockedAppShowsNothing() throws Exception {
        open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        // With a screen already open, the push goes straight to a dialog and no notification is
        // posted.
        push(data("News", "Site maintenance tonight", null, null, null));
        assertEquals(0, shadowOf(notifications).size());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Site maintenance tonight", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        // Clears the remembered dialog so the null check below only sees what the blocked screen
        // shows.
        ShadowDialog.reset();
        Intent tapped = new FcmNotification("News", "Site maintenance tonight", null, null, null, null)
                .putInto(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).setAction(FcmService.ACTION_NOTIFICATION));
        MainActivity blocked = open(tapped);
        GeofencingPresenter geofencing = field(blocked, "mGeofencingPresenter");
        // The next assertion confirms "XX" leaves the app blocked, and the blocked screen then
        // shows no dialog even after its page loads.
        geofencing.validateCountryCode("XX", null);
        assertTrue(geofencing.isAppUsageBlocked());
        pageLoaded(blocked);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void chatPushIsReadByTheChatParserAndOpensTheChat() throws Exception {
        Map<String, String> data = new HashMap<>();
        data.put("message", "Agent: your deposit is on its way");
        // Truncated JSON, which the chat parser cannot read.
        data.put("payload", "{\"conversationId\":");
        push(data);
        // a payload the chat SDK's parser can't read is not shown
        assertEquals(0, shadowOf(notifications).size());

        data.put("payload", "{\"conversationId\":\"c-1\"}");
        push(data);
        // The chat message's text before the colon becomes the title and the rest the text.
        Notification notification = shadowOf(notifications).getNotification(143434567);
        assertEquals("Agent", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("your deposit is on its way", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Clears earlier starts so the next started service is the one that opening the chat
        // caused.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        open(shadowOf(notification.contentIntent).getSavedIntent());
        // EvdeDexHandler.setup started the chat SDK, which registers for its pushes
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(FirebaseRegistrationIntentService.class.getName(), started.getComponent().getClassName());
    }

    /**
     * Builds a marketing push's data map; url is always set, and a null type, deliveryId or
     * userKey leaves that key out.
     */
    private static Map<String, String> data(String title, String message, String type, String deliveryId, String userKey) {
        Map<String, String> data = new HashMap<>();
        data.put("title", title);
        data.put("message", message);
        data.put("url", "https://vegas.example/spins");
        if (type != null) data.put("type", type);
        if (deliveryId != null) data.put("deliveryId", deliveryId);
        if (userKey != null) data.put("userKey", userKey);
        return data;
    }

    private static void push(Map<String, String> data) {
        // The service is created through its lifecycle, but the message is handed straight to
        // onMessageReceived; idling then runs whatever it posted to the main thread.
        Robolectric.buildService(FcmService.class).create().get().onMessageReceived(new RemoteMessage("1044", data));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MainActivity open(Intent intent) {
        // setup takes the screen through create, start and resume; keeping the controller lets
        // tearDown destroy it.
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activities.add(activity);
        shadowOf(Looper.getMainLooper()).idle();
        return activity.get();
    }

    private static WebView pageLoaded(MainActivity activity) throws Exception {
        WebView webView = field(activity, "webview");
        // The web view here never really loads a page, so the client's page-finished callback is
        // called by hand with the current url.
        activity.mCustomWebViewClient.onPageFinished(webView, webView.getUrl());
        shadowOf(Looper.getMainLooper()).idle();
        return webView;
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the owner's own class, so the field must be declared
        // there, not inherited.
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }
}
