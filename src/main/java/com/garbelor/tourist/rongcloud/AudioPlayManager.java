/*
 * Keeps at most one MediaPlayer alive in a process-wide instance. startPlay stops any current
 * clip, which sends its onStop, then prepares the new player asynchronously, and playback begins
 * in onPrepared. Every listener compares its MediaPlayer with the player field so that callbacks
 * from a replaced player are ignored.
 */
package com.garbelor.tourist.rongcloud;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

/**
 * Plays one voice message at a time with MediaPlayer. Starting another one stops the current one;
 * the listener hears onStart, then onComplete or onStop.
 */
public class AudioPlayManager {

    private static AudioPlayManager instance;

    private MediaPlayer player;
    private Uri playingUri;
    private IAudioPlayListener listener;

    public static synchronized AudioPlayManager getInstance() {
        if (instance == null) instance = new AudioPlayManager();
        return instance;
    }

    public void startPlay(Context context, final Uri uri, final IAudioPlayListener playListener) {
        stopPlay();
        final MediaPlayer p = new MediaPlayer();
        player = p;
        playingUri = uri;
        listener = playListener;
        p.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Skips starting a player that was stopped or replaced while preparing.
                if (mp != player) return;
                mp.start();
                if (playListener != null) playListener.onStart(uri);
            }
        });
        p.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (mp != player) return;
                // Fields are cleared before onComplete, so a listener that starts the next clip
                // there sends no extra onStop for this one.
                release();
                if (playListener != null) playListener.onComplete(uri);
            }
        });
        p.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // The listener gets onStop rather than onComplete; returning true marks the error
                // handled, so MediaPlayer does not also call onCompletion.
                if (mp == player) stopPlay();
                return true;
            }
        });
        try {
            p.setAudioStreamType(AudioManager.STREAM_MUSIC);
            p.setDataSource(context, uri);
            p.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            // A failed data source ends in onStop though onStart never came.
            stopPlay();
        }
    }

    public void stopPlay() {
        if (player == null) return;
        IAudioPlayListener l = listener;
        Uri uri = playingUri;
        release();
        if (l != null) l.onStop(uri);
    }

    private void release() {
        MediaPlayer p = player;
        player = null;
        playingUri = null;
        listener = null;
        try {
            p.stop();
        } catch (IllegalStateException ignored) {
            // not started yet
        }
        p.release();
    }
}
