/*
 * Runs the gesture as a state machine: each public call wraps an event in an AudioStateMessage and
 * hands it straight to the current state's handleMessage, which ignores events it has no case for;
 * idle answers only start, recording answers will-cancel and release, cancelling answers continue
 * and release. beginRecording fills the per-recording fields (anchor, recorder, file, startTime,
 * hint window) and endRecording clears them before returning to idle.
 */
package com.garbelor.tourist.rongcloud;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.rong.imlib.model.Conversation;
import io.rong.message.VoiceMessage;

/**
 * Hold-to-talk voice recording. startRecord records with MediaRecorder (AMR) into the cache and
 * shows a hint over the screen; willCancelRecord / continueRecord switch between "release to
 * cancel" and "slide up to cancel". stopRecord (finger released) and destroyRecord (gesture ended
 * otherwise, or the screen leaves) both end the recording: it becomes a VoiceMessage for the
 * registered callbacks when it lasted at least a second and cancel was not the last word, and is
 * deleted otherwise. A recording ends by itself after 60 seconds. Calls come from the main thread.
 */
public class AudioRecordManager {

    public interface ISendMessageCallback {
        void onVoiceMessageSend(VoiceMessage voiceMessage);
    }

    private static final int EVENT_START = 1;
    private static final int EVENT_WILL_CANCEL = 2;
    private static final int EVENT_CONTINUE = 3;
    /** obj: Boolean, true when no hint should be shown. */
    private static final int EVENT_RELEASE = 4;

    /**
     * Both the recorder's own limit and the cap on the reported length, 60 seconds.
     */
    private static final int MAX_DURATION_MILLIS = 60 * 1000;
    /**
     * Shorter recordings are deleted, never sent.
     */
    private static final int MIN_DURATION_MILLIS = 1000;

    private static AudioRecordManager instance;

    /**
     * The recorder's info callback goes through this main-looper handler because the state fields
     * are used without locks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Delivery iterates a snapshot, so a callback may unregister itself during onVoiceMessageSend;
     * adding the same callback twice delivers twice.
     */
    private final List<ISendMessageCallback> callbacks = new CopyOnWriteArrayList<>();
    private final IAudioState idleState = new IdleState();
    private final IAudioState recordState = new RecordState();
    private final IAudioState cancelState = new CancelState();
    private IAudioState state = idleState;

    private View anchor;
    private MediaRecorder recorder;
    private File file;
    private long startTime;
    private PopupWindow hintWindow;
    private TextView hint;

    public static synchronized AudioRecordManager getInstance() {
        if (instance == null) instance = new AudioRecordManager();
        return instance;
    }

    public void registerUICallback(ISendMessageCallback callback) {
        callbacks.add(callback);
    }

    public void unregisterUICallback(ISendMessageCallback callback) {
        callbacks.remove(callback);
    }

    /** Starts recording; the hint is shown over the window of anchor. */
    public void startRecord(View anchor, Conversation.ConversationType type, String targetId) {
        // Stored first because beginRecording and the hint read it.
        this.anchor = anchor;
        send(EVENT_START, null);
    }

    public void willCancelRecord() {
        send(EVENT_WILL_CANCEL, null);
    }

    public void continueRecord() {
        send(EVENT_CONTINUE, null);
    }

    public void stopRecord() {
        send(EVENT_RELEASE, Boolean.FALSE);
    }

    public void destroyRecord() {
        // TRUE in obj suppresses the too-short toast.
        send(EVENT_RELEASE, Boolean.TRUE);
    }

    private void send(int what, Object obj) {
        AudioStateMessage message = AudioStateMessage.obtain();
        message.what = what;
        message.obj = obj;
        state.handleMessage(message);
    }

    private void transitTo(IAudioState next) {
        state = next;
        next.enter();
    }

    private class IdleState extends IAudioState {
        @Override
        void handleMessage(AudioStateMessage message) {
            // If recording cannot start, the manager stays idle, shows no hint, and later release
            // events are ignored.
            if (message.what == EVENT_START && beginRecording()) transitTo(recordState);
        }
    }

    private class RecordState extends IAudioState {
        @Override
        void enter() {
            showHint("手指上滑，取消发送");
        }

        @Override
        void handleMessage(AudioStateMessage message) {
            if (message.what == EVENT_WILL_CANCEL) transitTo(cancelState);
            else if (message.what == EVENT_RELEASE) endRecording(true, !Boolean.TRUE.equals(message.obj));
        }
    }

    private class CancelState extends IAudioState {
        @Override
        void enter() {
            showHint("松开手指，取消发送");
        }

        @Override
        void handleMessage(AudioStateMessage message) {
            if (message.what == EVENT_CONTINUE) transitTo(recordState);
            else if (message.what == EVENT_RELEASE) endRecording(false, false);
        }
    }

    private boolean beginRecording() {
        Context context = anchor.getContext().getApplicationContext();
        File dir = new File(context.getCacheDir(), "voice");
        // A missing cache subdirectory that cannot be made aborts the start.
        if (!dir.isDirectory() && !dir.mkdirs()) return false;
        file = new File(dir, "voice_" + System.currentTimeMillis() + ".amr");
        recorder = new MediaRecorder();
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(file.getAbsolutePath());
            recorder.setMaxDuration(MAX_DURATION_MILLIS);
            recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                @Override
                public void onInfo(MediaRecorder mr, int what, int extra) {
                    // The recorder has already stopped itself; the posted stopRecord runs the
                    // usual end, sending a 60-second message from the record state or discarding
                    // it from the cancel state.
                    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                stopRecord();
                            }
                        });
                    }
                }
            });
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            e.printStackTrace();
            recorder.release();
            recorder = null;
            file.delete();
            return false;
        }
        startTime = SystemClock.elapsedRealtime();
        return true;
    }

    /** Stops the recorder, hands the voice message on or deletes the file, and goes idle. */
    private void endRecording(boolean keep, boolean showHint) {
        // Measured from successful start to this release.
        long duration = SystemClock.elapsedRealtime() - startTime;
        boolean recorded = true;
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // stop() fails when nothing was recorded
            recorded = false;
        }
        recorder.release();
        recorder = null;
        if (hintWindow != null) hintWindow.dismiss();
        hintWindow = null;
        // Context is taken before anchor is cleared because the toast below still needs it.
        Context context = anchor.getContext().getApplicationContext();
        anchor = null;
        // Idle is entered before callbacks run, so a callback may start a new recording.
        transitTo(idleState);

        if (keep && recorded && duration >= MIN_DURATION_MILLIS) {
            VoiceMessage voice = VoiceMessage.obtain(Uri.fromFile(file),
                    (int) Math.min((duration + 999) / 1000, MAX_DURATION_MILLIS / 1000));
            for (ISendMessageCallback callback : callbacks) callback.onVoiceMessageSend(voice);
        } else {
            file.delete();
            // The toast shows only for a finger release in the record state.
            if (keep && showHint) Toast.makeText(context, "录音时间太短", Toast.LENGTH_SHORT).show();
        }
    }

    private void showHint(String text) {
        // The window is made once per recording, on the first hint; later hints change only its
        // text, and endRecording drops it.
        if (hintWindow == null) {
            hint = new TextView(anchor.getContext());
            hint.setTextColor(Color.WHITE);
            hint.setBackgroundColor(0xAA000000);
            // 24 dp in pixels, e.g. 72 at density 3.
            int padding = (int) (24 * anchor.getResources().getDisplayMetrics().density);
            hint.setPadding(padding, padding, padding, padding);
            hintWindow = new PopupWindow(hint, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            hintWindow.showAtLocation(anchor.getRootView(), Gravity.CENTER, 0, 0);
        }
        hint.setText(text);
    }
}
