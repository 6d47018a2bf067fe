/*
 * Exercises LPAudioUtils recording, playback, duration queries and short sounds under
 * Robolectric's media shadows, then smaller utilities: push message parsing from a map and a
 * Bundle, language and locale codes, SDK version checks and the link preview LRU cache. Infra is
 * initialised before each test. Callbacks append to the events list so their order and count can
 * be asserted. One recorder test swaps in FailingMediaRecorder to reach the error paths, and
 * playback tests register fake media info so the shadow players can prepare files.
 */
package com.evdedex.infra.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Looper;

import com.evdedex.infra.ICallback;
import com.evdedex.infra.Infra;
import com.evdedex.infra.messaging_ui.uicomponents.PushMessageParser;
import com.evdedex.infra.model.PushMessage;
import com.evdedex.infra.sdkstatemachine.init.InfraInitData;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioAndUtilsTest {

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new test instance per test method, so each test starts with an empty list.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        Infra.instance.init(context, new InfraInitData("3.2.0", null));
    }

    @Test
    public void voiceMessageIsRecordedToAFilePlayedBackAndStopped() throws Exception {
        LPAudioUtils audio = new LPAudioUtils();
        // Until RECORD_AUDIO is granted to the application, startRecording reports
        // PermissionDenied rather than starting.
        assertEquals(LPAudioUtils.LPRecorderStatus.PermissionDenied, audio.startRecording("v.mp4", 60000, null));
        shadowOf(context).grantPermissions(Manifest.permission.RECORD_AUDIO);

        assertEquals(LPAudioUtils.LPRecorderStatus.Started, audio.startRecording("v.mp4", 60000, null));
        assertTrue(audio.isRecording());
        // The path handed back points into the voice folder, which the first event checks as
        // "recorded v.mp4 in voice".
        audio.stopRecording(new ICallback<String, Exception>() {
            public void onSuccess(String path) {
                events.add("recorded " + new File(path).getName() + " in " + new File(path).getParentFile().getName());
            }

            public void onError(Exception e) {
                events.add("error " + e.getMessage());
            }
        });
        assertFalse(audio.isRecording());
        // Stopping again after the recording has ended goes to onError with "missing recorded
        // file", the second expected event.
        audio.stopRecording(new ICallback<String, Exception>() {
            public void onSuccess(String path) {
            }

            public void onError(Exception e) {
                events.add("error " + e.getMessage());
            }
        });

        String path = new File(audio.getVoiceFolder(), "v.mp4").getPath();
        new File(path).createNewFile(); // what the device's recorder writes
        // The shadow player can only prepare a data source with registered media info; the 3000
        // here is the duration later reported to onPlaybackStarted.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(3000, 0));
        audio.playAudio(path, "row-1", new LPAudioUtils.PlaybackCallback() {
            public void onPlaybackStarted(String fileUrl, int duration) {
                events.add("playing " + duration);
            }

            public void onPlaybackCompleted(boolean wasCompleted, String fileUrl) {
                events.add("completed " + wasCompleted);
            }
        });
        // Runs the main looper so the queued playback callbacks fire; at this point exactly the
        // recorded, error and playing events are expected.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(events.toString(), 3, events.size());
        audio.stopPlayback();
        assertFalse(audio.isPlaying(path));
        assertEquals("recorded v.mp4 in voice", events.get(0));
        assertEquals("error missing recorded file", events.get(1));
        assertEquals("playing 3000", events.get(2));
    }

    /** A recorder that fails as a device's does: prepare without a usable output, stop with no data. */
    @Implements(MediaRecorder.class)
    public static class FailingMediaRecorder extends ShadowMediaRecorder {
        /**
         * Throws only while the test sets failPrepare, so one test can show both a failed start
         * and a good one.
         */
        @Implementation
        protected void prepare() {
            if (failPrepare) {
                throw new IllegalStateException("prepare failed");
            }
        }

        /**
         * Always throws, so every stop and cancel in that test goes through the failure path.
         */
        @Implementation
        protected void stop() {
            throw new RuntimeException("stop failed");
        }
    }

    /**
     * Static because Robolectric creates the shadow instance itself, leaving the test no reference
     * to set a field on.
     */
    static boolean failPrepare;

    @Test
    @Config(shadows = FailingMediaRecorder.class)
    public void aRecorderThatFailsIsDroppedAndTheErrorTold() throws Exception {
        shadowOf(context).grantPermissions(Manifest.permission.RECORD_AUDIO);
        LPAudioUtils audio = new LPAudioUtils();
        failPrepare = true;
        // A recorder whose prepare throws gives Failed and leaves nothing recording.
        assertEquals(LPAudioUtils.LPRecorderStatus.Failed, audio.startRecording("v.mp4", 60000, null));
        assertFalse(audio.isRecording());

        failPrepare = false;
        assertEquals(LPAudioUtils.LPRecorderStatus.Started, audio.startRecording("v.mp4", 60000, null));
        audio.stopRecording(new ICallback<String, Exception>() {
            public void onSuccess(String path) {
                events.add("recorded");
            }

            public void onError(Exception e) {
                events.add("error " + e.getMessage());
            }
        });
        // The stop exception reaches onError with its own message, and the recorder is still
        // dropped.
        assertEquals("[error stop failed]", events.toString());
        assertFalse(audio.isRecording());

        // A cancelled recording is deleted even when its stop fails.
        assertEquals(LPAudioUtils.LPRecorderStatus.Started, audio.startRecording("c.mp4", 60000, null));
        File cancelled = new File(audio.getVoiceFolder(), "c.mp4");
        assertTrue(cancelled.createNewFile()); // what the device's recorder writes
        audio.cancelAndDeleteRecording(new ICallback<Boolean, Exception>() {
            public void onSuccess(Boolean deleted) {
                events.add("cancelled " + deleted);
            }

            public void onError(Exception e) {
                events.add("cancel error " + e.getMessage());
            }
        });
        // The cancel callback gets the same stop exception, and the file is deleted regardless.
        assertEquals("[error stop failed, cancel error stop failed]", events.toString());
        assertFalse(cancelled.exists());
    }

    @Test
    public void durationQueriesAndReplacedPlaybacksReleaseTheirPlayers() throws Exception {
        final List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects each new player's shadow in creation order: the duration query's player first,
        // then the first playback's.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            public void onCreate(android.media.MediaPlayer player, ShadowMediaPlayer shadow) {
                players.add(shadow);
            }
        });
        LPAudioUtils audio = new LPAudioUtils();
        String[] paths = new String[2];
        for (int i = 0; i < 2; i++) {
            paths[i] = new File(audio.getVoiceFolder(), "p" + i + ".m4a").getPath();
            new File(paths[i]).createNewFile();
            // Both files get 2000 ms of media info so either can be prepared.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(paths[i]), new ShadowMediaPlayer.MediaInfo(2000, 0));
        }
        LPAudioUtils.getDuration(paths[0], new ICallback<Integer, Exception>() {
            public void onSuccess(Integer duration) {
                events.add("duration " + duration);
            }

            public void onError(Exception e) {
                events.add("error " + e.getMessage());
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[duration 2000]", events.toString());
        // The duration query's player is in END state, so it was released after reporting 2000.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());

        for (int i = 0; i < 2; i++) {
            audio.playAudio(paths[i], "row-" + i, new LPAudioUtils.PlaybackCallback() {
                public void onPlaybackStarted(String fileUrl, int duration) {
                    events.add("playing " + new File(fileUrl).getName());
                }

                public void onPlaybackCompleted(boolean wasCompleted, String fileUrl) {
                    events.add("ended " + wasCompleted + " " + new File(fileUrl).getName());
                }
            });
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Starting the second file ends the first with wasCompleted false and releases its player,
        // while the second keeps playing.
        assertEquals("[duration 2000, playing p0.m4a, ended false p0.m4a, playing p1.m4a]", events.toString());
        assertEquals(ShadowMediaPlayer.State.END, players.get(1).getState());
        assertTrue(audio.isPlaying(paths[1]));
    }

    @Test
    public void aShortSoundPlaysAtTheNotificationVolume() {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Half the maximum keeps the expected ratio strictly between 0 and 1. With a maximum of 7,
        // integer division gives 3 and the ratio is 3/7, about 0.43.
        audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION) / 2, 0);
        // The cast comes before the division; integer division would give 0 for any volume below
        // the maximum.
        float expected = (float) audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) / audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
        LPAudioUtils audio = new LPAudioUtils();
        int sound = com.valtero.R.raw.configuration;
        audio.playSound(sound);
        // The pool is private, so it is read by reflection to reach its shadow.
        ShadowSoundPool pool = shadowOf((SoundPool) ReflectionHelpers.getField(audio, "mSoundPool"));
        // The sound plays only after the pool reports the resource loaded.
        assertFalse(pool.wasResourcePlayed(sound));
        pool.notifyResourceLoaded(sound, true);
        assertTrue(pool.wasResourcePlayed(sound));
        // The left volume played equals the notification stream's volume ratio, within 0.001.
        assertEquals(expected, pool.getResourcePlaybacks(sound).get(0).leftVolume, 0.001f);
        assertTrue(expected > 0 && expected < 1);
    }

    @Test
    public void pushMapAndBundleBecomePushMessages() {
        Map<String, String> data = new HashMap<>();
        // The part before the first colon-space becomes the name, and the rest, later colon
        // included, becomes the message.
        data.put("message", "Dana: your order: shipped");
        data.put("collapse_key", "chat");
        // The payload JSON supplies the conversation id and backend service; the badge string is
        // read as the unread counter 4.
        data.put("payload", "{\"conversationId\":\"c-9\",\"backendService\":\"ams\",\"badge\":\"4\"}");
        PushMessage push = PushMessageParser.parse("sender", data);
        assertEquals("Dana", push.getName());
        assertEquals("your order: shipped", push.getMessage());
        assertEquals("c-9", push.getConversationId());
        assertEquals("ams", push.getBackendService());
        assertEquals(4, push.getCurrentUnreadMessagesCounter());
        assertEquals("chat", push.getCollapseKey());

        Bundle bundle = new Bundle();
        bundle.putString("message", "plain text");
        // With no colon-space in the text, the name is empty and the whole text is the message.
        PushMessage plain = PushMessageParser.parseBundle("sender", bundle);
        assertEquals("", plain.getName());
        assertEquals("plain text", plain.getMessage());

        bundle.putString("payload", "{not json");
        // A payload that isn't JSON makes the Bundle parse return null, as does a null map.
        assertNull(PushMessageParser.parseBundle("sender", bundle));
        assertNull(PushMessageParser.parse("sender", null));
    }

    @Test
    public void languageVersionAndLinkPreviewCacheGiveTheirResults() {
        // The legacy code iw maps to he, and a null language falls back to en in the locale.
        assertEquals("he", LanguageUtils.getLanguageCode("iw"));
        assertEquals("en-IL", LanguageUtils.getLocale(null, "IL"));
        assertEquals("en-US", LanguageUtils.getLocale("en", "US"));
        assertTrue(VersionUtils.isValidSdkVersion("3.1.9"));
        assertTrue(VersionUtils.isValidSdkVersion("3.2.0"));
        // The assertions accept the two lower versions but reject a minor of 10, so minors are not
        // compared as text, where 10 sorts before 2.
        assertFalse(VersionUtils.isValidSdkVersion("3.10.0"));
        assertTrue(VersionUtils.isVersionsEqual("3.2.0", "3.2.0"));

        // The cache is a process-wide singleton, so its entries outlive this test.
        LinkPreviewLruCache cache = LinkPreviewLruCache.getInstance();
        SourceContent first = new SourceContent();
        cache.addSourceContentToCache("https://a.test", first);
        // Adding a key that is already cached keeps the first object instead of replacing it.
        cache.addSourceContentToCache("https://a.test", new SourceContent());
        assertSame(first, cache.getSourceContentFromCache("https://a.test"));
        // After the read above made the first entry most recent, adding this many fresh keys still
        // pushes it out.
        for (int i = 0; i < LinkPreviewLruCache.DEFAULT_NUM_OF_OBJECTS; i++) {
            cache.addSourceContentToCache("https://b.test/" + i, new SourceContent());
        }
        assertNull(cache.getSourceContentFromCache("https://a.test"));
    }
}
