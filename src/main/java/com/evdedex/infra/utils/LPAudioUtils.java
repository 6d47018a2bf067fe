/*
 * Records microphone audio into a voice folder under the app's files directory, plays local audio
 * files one at a time, plays short sounds through a SoundPool, and writes or deletes voice files.
 * Recording state lives in mMediaRecorder and mTempRecordedAudioFile: startRecording sets both,
 * and stopRecording or cancelAndDeleteRecording finalizes and clears them. Playback runs through a
 * single LPMediaPlayer whose callback tag keys mCallbacks, so the asynchronous prepare and
 * completion listeners can find the caller's PlaybackCallback and ignore a player that has since
 * been replaced. Recording and playback both pause other music on start and resume it through the
 * shared mOtherAudioActive flag when they end.
 */
package com.evdedex.infra.utils;

import android.Manifest;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.SoundPool;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.evdedex.infra.ICallback;
import com.evdedex.infra.Infra;
import com.evdedex.infra.controller.PlayingAudioManager;
import com.evdedex.infra.log.LPMobileLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

public class LPAudioUtils {

    public static final String TAG = "LPAudioUtils";
    /**
     * Actions of the local broadcasts sent once a recording has actually started and once
     * stopRecording has finalized a file; failed starts and stops send neither.
     */
    private static final String AUDIO_RECORDING_STARTED_BROADCAST = "AUDIO_RECORDING_STARTED_BROADCAST";
    private static final String AUDIO_RECORDING_STOPPED_BROADCAST = "AUDIO_RECORDING_STOPPED_BROADCAST";

    /**
     * Subfolder name appended to mFilesFolder in getVoiceFolder; it is public and not final, so a
     * reassignment changes every path built afterwards.
     */
    public static String VOICE_FOLDER = "voice/";

    private final File mFilesFolder;
    @Nullable
    private MediaRecorder mMediaRecorder;
    @Nullable
    private LPMediaPlayer mMediaPlayer;
    private File mTempRecordedAudioFile;
    /**
     * Playback callbacks keyed by callback tag; an entry is removed when its player completes, is
     * cleaned up or fails to get a data source.
     */
    private final HashMap<String, PlaybackCallback> mCallbacks;
    private PlayingAudioManager mPlayingAudioManager;
    /**
     * Registered for ACTION_AUDIO_BECOMING_NOISY once a player is prepared and unregistered in
     * cleanupPlayback; on unplug it stops everything PlayingAudioManager tracks and then this
     * class's own player.
     */
    private DetectHeadsetUnpluggedBroadcastReceiver mDetectHeadsetUnpluggedBroadcastReceiver = new DetectHeadsetUnpluggedBroadcastReceiver() {
        @Override
        protected void onUnpluggedHeadset() {
            mPlayingAudioManager.stopAllCurrentlyPlaying();
            stopPlayback();
        }
    };
    private AudioManager mAudioManager;
    /**
     * True only between a pauseExternalAudio that found music active and the next
     * continueExternalAudio, so resume key events are sent only for audio this class paused.
     */
    private boolean mOtherAudioActive;

    private SoundPool mSoundPool;

    @SuppressWarnings("deprecation")
    public LPAudioUtils() {

        // init sound pool
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mSoundPool = new SoundPool.Builder()
                    .setMaxStreams(5)
                    .build();
        } else {
            mSoundPool = new SoundPool(5, AudioManager.STREAM_VOICE_CALL, 0);
        }

        mCallbacks = new HashMap<>();
        Context context = Infra.instance.getApplicationContext();
        mFilesFolder = context.getFilesDir();
        mPlayingAudioManager = new PlayingAudioManager();

        mAudioManager = (AudioManager) Infra.instance.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        mOtherAudioActive = false;
    }


    /**
     * Receives the saved file path when the length limit stopped the recording, or null when that
     * stop failed.
     */
    public interface MaxRecordingDurationReachedListener {
        void onMaxRecordingDurationReached(@Nullable String filePath);
    }

    /**
     * onPlaybackStarted gets the file and its duration in milliseconds; onPlaybackCompleted gets
     * true only when a player played to its end, and false when it was replaced by another file,
     * the URL was empty or the data source could not be set.
     */
    public interface PlaybackCallback {
        void onPlaybackStarted(String fileUrl, int duration);

        void onPlaybackCompleted(boolean wasCompleted, String fileUrl);
    }

    @Nullable
    private MediaRecorder initMediaRecorder() {
        if (mMediaRecorder != null) {
            mMediaRecorder.release();
        }
        MediaRecorder mediaRecorder = new MediaRecorder();

        mediaRecorder.setAudioChannels(1);
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mediaRecorder.setAudioSamplingRate(16000);

        return mediaRecorder;
    }

    @Nullable
    private LPMediaPlayer initMediaPlayer(String callbackId, String localFileUrl, MediaPlayer.OnCompletionListener onCompletionListener) {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
        }
        LPMediaPlayer mediaPlayer = new LPMediaPlayer(callbackId, localFileUrl);
        mediaPlayer.setOnCompletionListener(onCompletionListener);
        return mediaPlayer;
    }

    public enum LPRecorderStatus {
        PermissionDenied,
        Failed,
        Started,
        Finished
    }

    /**
     * Returns PermissionDenied without touching the recorder when RECORD_AUDIO is missing,
     * otherwise records into fileName in the voice folder capped at maxDuration milliseconds;
     * hitting the cap calls stopRecording and then the listener. Returns Started or Failed.
     */
    public LPRecorderStatus startRecording(String fileName, int maxDuration, final @Nullable MaxRecordingDurationReachedListener maxRecordingDurationReachedListener) {
        LPMobileLog.d(TAG, "startRecording: start recording with max duration (ms) : " + maxDuration);

        // recording permission is required before attempting to start recording
        boolean wasRecordingPermissionGranted = (ContextCompat.checkSelfPermission(Infra.instance.getApplicationContext(), Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED);
        if (!wasRecordingPermissionGranted) {
            return LPRecorderStatus.PermissionDenied;
        }

        LPRecorderStatus status = LPRecorderStatus.Failed;
        boolean wasStartSuccessful = false;

        // If the voice folder cannot be created getVoiceFolder returns null, and File with a null
        // parent resolves fileName on its own.
        mTempRecordedAudioFile = new File(getVoiceFolder(), fileName);

        mMediaRecorder = initMediaRecorder();
        if (mMediaRecorder == null) {
            return status;
        }

        mMediaRecorder.setOutputFile(mTempRecordedAudioFile.getPath());

        // In milliseconds; MediaRecorder treats zero or a negative value as no limit.
        mMediaRecorder.setMaxDuration(maxDuration);

        mMediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
            @Override
            public void onInfo(MediaRecorder mediaRecorder, int what, int extra) {
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                    LPMobileLog.d(TAG, "onInfo: maximum recoding time reached. Stop the recording and call the callback");
                    // Going through stopRecording finalizes the file and clears the recording
                    // state, so a later stop or cancel call finds no recording and gets an error.
                    stopRecording(new ICallback<String, Exception>() {
                        @Override
                        public void onSuccess(String filePath) {
                            if (maxRecordingDurationReachedListener != null){
                                maxRecordingDurationReachedListener.onMaxRecordingDurationReached(filePath);
                            }
                        }

                        @Override
                        public void onError(Exception e) {
                            if (maxRecordingDurationReachedListener != null){
                                maxRecordingDurationReachedListener.onMaxRecordingDurationReached(null);
                            }
                        }
                    });

                }
            }
        });

        try {
            // External music is paused before prepare; a failed start resumes it and drops the
            // recorder, so nothing counts as recording.
            pauseExternalAudio();
            mMediaRecorder.prepare();
            mMediaRecorder.start();
            wasStartSuccessful = true;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            LPMobileLog.e(TAG, "failed to stop audio record");
            mMediaRecorder.release();
            mMediaRecorder = null;
            mTempRecordedAudioFile = null;
            continueExternalAudio();
        }

        // The started broadcast and Started status follow only a successful prepare and start.
        if (wasStartSuccessful) {
            LocalBroadcast.sendBroadcast(AUDIO_RECORDING_STARTED_BROADCAST);
            status = LPRecorderStatus.Started;
        }


        return status;
    }

    /**
     * Finalizes the current recording, releases the recorder and resumes paused music, then
     * reports the file path and sends the stopped broadcast, in that order. With no recording in
     * progress it only reports an error; resultCallback may be null.
     */
    public void stopRecording(ICallback<String, Exception> resultCallback) {
        LPMobileLog.d(TAG, "stopRecording: stop recording");

        if (!isRecording() || mTempRecordedAudioFile == null || mMediaRecorder == null) {
            if (resultCallback != null) {
                resultCallback.onError(new Exception("missing recorded file"));
            }
            return;
        }

        String filePath = mTempRecordedAudioFile.getPath();
        LPMobileLog.d(TAG, "stopRecording: recording file path: " + filePath);

        try {
            // stop throws a RuntimeException if no data was captured: the recorder is released and
            // the callback gets the error; the finally block clears the state.
            mMediaRecorder.stop();
            mMediaRecorder.release();
            continueExternalAudio();
            if (resultCallback != null) {
                resultCallback.onSuccess(filePath);
            }

            LocalBroadcast.sendBroadcast(AUDIO_RECORDING_STOPPED_BROADCAST);

        } catch (RuntimeException e) {
            LPMobileLog.e(TAG, "failed to stop audio record");
            mMediaRecorder.release();
            continueExternalAudio();
            if (resultCallback != null) {
                resultCallback.onError(e);
            }
        } finally {
            mMediaRecorder = null;
            mTempRecordedAudioFile = null;
        }

    }

    /**
     * Stops the recording and deletes its file, reporting true. If stopping fails, the file
     * captured beforehand is still deleted and the stop error forwarded.
     */
    public void cancelAndDeleteRecording(final ICallback<Boolean, Exception> resultCallback) {
        LPMobileLog.d(TAG, "cancelAndDeleteRecording: canceling the recording");
        // Kept so that a recording whose stop fails is deleted too.
        final File recordedFile = mTempRecordedAudioFile;
        stopRecording(new ICallback<String, Exception>() {
            @Override
            public void onSuccess(String filePath) {
                // continueExternalAudio also runs inside stopRecording, so this second call finds
                // nothing left to resume.
                continueExternalAudio();
                File file = new File(filePath);
                boolean wasDeleted = file.delete();
                LPMobileLog.d(TAG, "onSuccess: file " + filePath + (wasDeleted ? " deleted" : " not deleted"));
                // If the file could not be deleted, resultCallback gets the error.
                if (wasDeleted) {
                    if (resultCallback != null) {
                        resultCallback.onSuccess(true);
                    }
                } else if (resultCallback != null) {
                    resultCallback.onError(new Exception("file " + filePath + " not deleted"));
                }
            }

            @Override
            public void onError(Exception e) {
                continueExternalAudio();
                if (recordedFile != null) {
                    recordedFile.delete();
                }
                if (resultCallback != null) {
                    resultCallback.onError(e);
                }
            }
        });
    }

    /**
     * Reports the duration in milliseconds through the callback once async preparation finishes.
     * The MediaPlayer used for this is released once the duration or the error is reported.
     */
    public static void getDuration(final String localFilePath, final ICallback<Integer, Exception> resultCallback) {
        // Without a callback there is nowhere to report, so no player is created.
        if (resultCallback == null) {
            return;
        }

        if (TextUtils.isEmpty(localFilePath)) {
            resultCallback.onError(new Exception("file path is empty"));
            return;
        }

        final MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(localFilePath);
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    int duration = mediaPlayer.getDuration();
                    mediaPlayer.release();
                    resultCallback.onSuccess(duration);
                }
            });
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    mediaPlayer.release();
                    resultCallback.onError(new Exception("error " + what + " preparing " + localFilePath));
                    // Returning true marks the error as handled, so MediaPlayer does not go on to
                    // the completion listener.
                    return true;
                }
            });
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            LPMobileLog.w(TAG, "getDuration: error getting duration of file " + localFilePath);
            mediaPlayer.release();
            resultCallback.onError(e);
        }
    }

    /**
     * Replaces the callback stored under this id, so later started or completed events for the
     * player created with that tag reach the new callback; a null callback silences them.
     */
    public void bindPlayingAudio(String playingAudioId, PlaybackCallback callback) {
        mCallbacks.put(playingAudioId, callback);
    }

    /**
     * Plays one local file at a time: the playing file is left alone, the paused loaded file
     * resumes, and any other file first stops the current player and tells its callback false.
     * Example: with a.m4a playing under t1, playAudio(b.m4a, t2, cb2) sends
     * onPlaybackCompleted(false, a.m4a) to t1's callback, then cb2 gets onPlaybackStarted once
     * b.m4a is prepared.
     */
    public void playAudio(final String audioFileUrl, final String callbacksTag, final PlaybackCallback callback) {
        if (callback == null) {
            return;
        }

        // If the same URL is loaded but not playing, it is resumed. A different URL stops the
        // current player and tells its callback that playback ended.
        if (mMediaPlayer != null) {
            // already playing
            if (mMediaPlayer.isPlaying(audioFileUrl)) {
                return;
            }

            // paused, need to start
            if (mMediaPlayer.getLocalFileUrl().equals(audioFileUrl)) {
                pauseExternalAudio();
                mMediaPlayer.start();
                if (callback != null) {
                    callback.onPlaybackStarted(audioFileUrl, mMediaPlayer.getDuration());
                }
                return;
            } else {
                // Read before cleanupPlayback, which removes this callback entry and clears
                // mMediaPlayer.
                PlaybackCallback oldCallback = mCallbacks.get(mMediaPlayer.getCallbackId());
                String oldFileUrl = mMediaPlayer.getLocalFileUrl();
                cleanupPlayback();
                if (oldCallback != null) {
                    oldCallback.onPlaybackCompleted(false, oldFileUrl);
                }
            }
        }

        // Checked after any old player was stopped, so an empty URL still ends current playback.
        if (TextUtils.isEmpty(audioFileUrl)) {
            if (callback != null) {
                callback.onPlaybackCompleted(false, audioFileUrl);
            }
            return;
        }

        // mMediaPlayer is always null here, because the block above either returned or cleaned
        // it up.
        if (mMediaPlayer != null) {
            // already playing
            if (mMediaPlayer.isPlaying()) {
                return;
            } else if (mMediaPlayer.isPlaying(audioFileUrl)) {
                mMediaPlayer.start();
                return;
            } else {
                if (callback != null) {
                    callback.onPlaybackCompleted(false, audioFileUrl);
                }
                return;
            }
        }

        // A missing file returns without any callback, after the previous player has already been
        // stopped.
        File file = new File(audioFileUrl);
        if (!file.exists()) {
            return;
        }

        // Stored before the player exists so onPrepared and onCompletion can find it; an existing
        // entry under the same tag is replaced.
        mCallbacks.put(callbacksTag, callback);

        mMediaPlayer = initMediaPlayer(callbacksTag, audioFileUrl, new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                if (!(mediaPlayer instanceof LPMediaPlayer)) {
                    return;
                }

                LPMediaPlayer lpMediaPlayer = (LPMediaPlayer) mediaPlayer;

                // Removed whether or not this player is still current; only the current player is
                // cleaned up below.
                PlaybackCallback currentCallback = mCallbacks.remove(lpMediaPlayer.getCallbackId());
                String fileUrl = audioFileUrl;

                if (lpMediaPlayer == mMediaPlayer) {
                    cleanupPlayback();
                    fileUrl = lpMediaPlayer.getLocalFileUrl();
                    LPMobileLog.d(TAG, "Playback completed: " + fileUrl);
                }

                if (currentCallback != null) {
                    currentCallback.onPlaybackCompleted(true, fileUrl);
                }
            }
        });

        if (mMediaPlayer == null) {
            return;
        }

        try {
            mMediaPlayer.setDataSource(audioFileUrl);
            mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    // A prepare that finishes after its player was replaced or cleared is ignored,
                    // so it neither starts nor registers the receiver.
                    if (mMediaPlayer == mediaPlayer) {
                        pauseExternalAudio();
                        mediaPlayer.start();

                        // Detect headset
                        LPMobileLog.d(TAG, "onPrepared: Registering to detect unplugged headset");
                        IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
                        // cleanupPlayback unregisters this and tolerates it not being registered,
                        // which covers players cleaned up before preparing.
                        Infra.instance.getApplicationContext().registerReceiver(mDetectHeadsetUnpluggedBroadcastReceiver, intentFilter);

                        PlaybackCallback currentCallback = mCallbacks.get(mMediaPlayer.getCallbackId());
                        if (currentCallback != null) {
                            currentCallback.onPlaybackStarted(audioFileUrl, mediaPlayer.getDuration());
                        }
                    }
                }
            });

            mMediaPlayer.prepareAsync();
        } catch (IOException e) {
            // No receiver was registered yet, so releasing the player, dropping its callback and
            // reporting a false completion undoes the setup.
            e.printStackTrace();
            mMediaPlayer.release();
            mMediaPlayer = null;
            mCallbacks.remove(callbacksTag);
            callback.onPlaybackCompleted(false, audioFileUrl);
            return;
        }
    }

    @Nullable
    public String getVoiceFolder() {
        File voiceFolder = new File(mFilesFolder + "/" + VOICE_FOLDER);
        if (!voiceFolder.exists()) {
            boolean mkdirs = voiceFolder.mkdirs();
            if (!mkdirs) {
                LPMobileLog.e(TAG, "getVoiceFolder: Image folder could not be created");
                return null;
            }
        }
        return voiceFolder.getPath();
    }

    /**
     * Clears mMediaPlayer first so the old player's listeners see it as stale, then stops and
     * releases it, resumes paused music, unregisters the headset receiver and drops its callback
     * without notifying it.
     */
    private void cleanupPlayback() {
        LPMediaPlayer nullableMediaPlayer = mMediaPlayer;
        mMediaPlayer = null;
        if (nullableMediaPlayer != null) {
            nullableMediaPlayer.stop();
            nullableMediaPlayer.release();

            continueExternalAudio();

            try {
                // stop listening for headset unplug
                Infra.instance.getApplicationContext().unregisterReceiver(mDetectHeadsetUnpluggedBroadcastReceiver);
            } catch (IllegalArgumentException iae) {
                LPMobileLog.w(TAG, "cleanupPlayback: receiver is not registered");
            }
            mCallbacks.remove(nullableMediaPlayer.getCallbackId());
        }
    }

    private class LPMediaPlayer extends MediaPlayer {
        private final String callbackId;
        private final String localFileUrl;

        public LPMediaPlayer(String callbackId, String localFileUrl) {
            this.callbackId = callbackId;
            this.localFileUrl = localFileUrl;
        }

        public String getCallbackId() {
            return callbackId;
        }

        public String getLocalFileUrl() {
            return localFileUrl;
        }

        /**
         * True only while playing the given non-empty URL; a paused player with the same URL gives
         * false, which sends playAudio to its resume branch.
         */
        public boolean isPlaying(String audioFileUrl) {
            boolean isPlaying = isPlaying();
            return isPlaying && (!TextUtils.isEmpty(audioFileUrl)) && audioFileUrl.equals(localFileUrl);
        }

        public boolean isCurrentlyPlaying() {
            return isPlaying();
        }
    }

    /**
     * True from the recorder's creation in startRecording until a failed start or stopRecording
     * clears it.
     */
    public boolean isRecording() {
        return mTempRecordedAudioFile != null && mMediaRecorder != null;
    }

    public int getCurrentPlayingLocation() {
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            return mMediaPlayer.getCurrentPosition();
        } else
            return 0;
    }

    /**
     * Duration in milliseconds while playing; -1 when paused or with no player, unlike the 0 from
     * getCurrentPlayingLocation.
     */
    public int getCurrentPlayingDuration() {
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            return mMediaPlayer.getDuration();
        } else
            return -1;
    }


    /**
     * Loads the sample at soundPath and plays it once loading finishes, at priority 1, with no
     * loop and normal rate.
     */
    private void playSound(String soundPath) {

        final int soundId = mSoundPool.load(soundPath, 1);

        // Getting the user sound settings
        final float currentVolume = getCurrentVolume();

        mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                if (sampleId == soundId){
                    // play takes volumes from 0 to 1: the stream volume as a share of its maximum.
                    // The sample is unloaded once playing, so each call's sample is freed.
                    soundPool.play(soundId, currentVolume, currentVolume, 1 , 0, 1);
                    soundPool.unload(soundId);
                }
            }
        });

    }

    /**
     * Notification stream volume as a fraction of its maximum; the float cast comes before the
     * division, so 7 of 15 gives about 0.47 instead of integer 0.
     */
    private float getCurrentVolume() {
        AudioManager audioManager = (AudioManager) Infra.instance.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        return (float) audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) / audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
    }

    public void playSound(int resourceId) {

        final int soundId = mSoundPool.load(Infra.instance.getApplicationContext(), resourceId, 1);

        // Getting the user sound settings
        final float currentVolume = getCurrentVolume();

        mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                if (sampleId == soundId){
                    soundPool.play(soundId, currentVolume, currentVolume, 1 , 0, 1);
                    soundPool.unload(soundId);
                }
            }
        });

    }

    /**
     * Stops and releases the current player; its callback is dropped without a completion call.
     */
    public void stopPlayback() {
        if (mMediaPlayer != null) {
            cleanupPlayback();
        }
    }

    public PlayingAudioManager getPlayingAudioManager() {
        return mPlayingAudioManager;
    }


    /**
     * Returns the absolute path, or null if the file cannot be opened, written or closed.
     */
    public String saveByteArrayToDisk(byte[] data) {
        File file = new File(getVoiceFolder(), generateVoiceFileName());
        LPMobileLog.d(TAG, "saveByteArrayToDisk: filePath: " + file.getAbsolutePath());
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            fos.write(data);
        } catch (FileNotFoundException e) {
            LPMobileLog.e("saveByteArrayToDisk: File not found", e);
            return null;
        } catch (IOException e) {
            LPMobileLog.e(TAG, e);
            return null;
        } finally {
            // Closing happens in finally even after a failed write; since a return in finally
            // overrides the try, a close failure turns a written file into a null result.
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                LPMobileLog.e("saveByteArrayToDisk: error closing file", e);
                return null;
            }
        }

        LPMobileLog.d(TAG, "saveByteArrayToDisk: file absolute path: " + file.getAbsolutePath());
        return file.getAbsolutePath();
    }

    public static String generateVoiceFileName() {
        return UniqueID.createUniqueMessageEventId() + ".m4a";
    }

    /**
     * getVoiceFolder creates the folder first when it is missing, then the folder and everything
     * in it are deleted.
     */
    public void deleteVoiceFolder() {
        File voiceFile = new File(getVoiceFolder());
        LPMobileLog.d(TAG, "deleteVoiceFolder: Trying to delete the voice folder: " + voiceFile.getAbsolutePath());
        deleteRecursive(voiceFile);
    }

    /**
     * Deletes depth first, children before their directory, because File.delete fails on a
     * directory that still has entries; delete results are not checked.
     */
    private static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            LPMobileLog.d(TAG, "deleteRecursive: deleting directory: " + fileOrDirectory.getAbsolutePath());
            for (File child : fileOrDirectory.listFiles()) {
                LPMobileLog.d(TAG, "deleteRecursive: deleting file: " + child.getAbsolutePath());
                deleteRecursive(child);
            }
        }
        fileOrDirectory.delete();
    }

    private void pauseExternalAudio() {

        // Checks any music playing on the device; only then are the pause keys sent and the flag
        // set, so continueExternalAudio resumes nothing this class did not pause.
        if (mAudioManager.isMusicActive()) {
            mOtherAudioActive = true;

            LPMobileLog.d(TAG, "pauseExternalAudio: other audio is playing. Pausing it...");

            KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE);
            mAudioManager.dispatchMediaKeyEvent(event);

            event = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PAUSE);
            mAudioManager.dispatchMediaKeyEvent(event);
        }
    }

    private void continueExternalAudio() {
        // Sends play only when pauseExternalAudio paused something, as a down and up pair like the
        // pause.
        if (mOtherAudioActive) {

            LPMobileLog.d(TAG, "continueExternalAudio: Replaying other audi");

            KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY);
            mAudioManager.dispatchMediaKeyEvent(event);

            event = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY);
            mAudioManager.dispatchMediaKeyEvent(event);
            // Cleared only once resumed, so pausing again while this class holds it paused keeps it.
            mOtherAudioActive = false;
        }
    }

    public boolean isPlaying(String fileLocalPath) {
        return mMediaPlayer != null && mMediaPlayer.isPlaying(fileLocalPath);
    }

    /**
     * Pauses without releasing, so a later playAudio with the same URL resumes it; external audio
     * stays as it is.
     */
    public void pause() {
        if (mMediaPlayer != null) mMediaPlayer.pause();
    }
}
