package cz.dorvaria.game;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Plays the game's sounds one after another. Each queued sound says whether a sound queued after
 * it may skip it and whether stopPlayingIfCan may interrupt it; forceStopPlaying ends them all.
 * The completion listener hears when the last queued sound has played to its end.
 */
public class SoundPlayer implements MediaPlayer.OnCompletionListener {
    private static final String TAG = "SoundPlayer";

    private static final class Sound {
        final String path;
        final AssetFileDescriptor fd;
        final boolean canBeSkipped;
        final boolean canBeInterrupted;

        Sound(String path, AssetFileDescriptor fd, boolean canBeSkipped, boolean canBeInterrupted) {
            this.path = path;
            this.fd = fd;
            this.canBeSkipped = canBeSkipped;
            this.canBeInterrupted = canBeInterrupted;
        }
    }

    private final AssetManager mAssets;
    private final LinkedList<Sound> mQueue = new LinkedList<>();
    private MediaPlayer mPlayer;
    /** The sound playing now, or null. */
    private Sound mCurrent;
    /** Set from the recording tasks' background threads too. */
    private volatile MediaPlayer.OnCompletionListener mOnCompletionListener;

    public SoundPlayer(Context context) {
        mAssets = context.getAssets();
    }

    /** Plays a raw resource at once, in place of all else; stopPlayingIfCan interrupts it. */
    public void playRawFile(AssetFileDescriptor fd) {
        forceStopPlaying();
        enqueue(new Sound(null, fd, false, true));
    }

    /** Queues an asset sound that a later sound skips; only forceStopPlaying stops it otherwise. */
    public void enqueueSoundWhichCanBeSkipped(String path) {
        enqueue(new Sound(path, null, true, false));
    }

    /** Queues an asset sound that a later sound skips and stopPlayingIfCan interrupts. */
    public void enqueueSoundWhichCanBeInterrupted(String path) {
        enqueue(new Sound(path, null, true, true));
    }

    /**
     * Queues an asset sound that plays even when later sounds are queued, until stopPlayingIfCan
     * interrupts it; with interruptOthers it first interrupts what plays and waits.
     */
    public void enqueueSoundWhichCanBeInterruptedButNotSkipped(String path, boolean interruptOthers) {
        if (interruptOthers) {
            stopPlayingIfCan();
        }
        enqueue(new Sound(path, null, false, true));
    }

    /** Plays the sound now if nothing plays or waits, else drops it. */
    public void playImmediatelyOrNever(String path) {
        if (mCurrent == null && mQueue.isEmpty()) {
            enqueue(new Sound(path, null, true, true));
        }
    }

    /** Stops and drops every sound that may be interrupted; the others play on. */
    public void stopPlayingIfCan() {
        for (Iterator<Sound> it = mQueue.iterator(); it.hasNext();) {
            if (it.next().canBeInterrupted) it.remove();
        }
        if (mCurrent != null && mCurrent.canBeInterrupted) {
            stopCurrent();
            playNext();
        }
    }

    /** Stops and drops every sound. */
    public void forceStopPlaying() {
        mQueue.clear();
        stopCurrent();
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    /** Frees the media player; the owning screen calls it when it ends. */
    public void release() {
        forceStopPlaying();
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        mCurrent = null;
        if (!mQueue.isEmpty()) {
            playNext();
        } else if (mOnCompletionListener != null) {
            mOnCompletionListener.onCompletion(mp);
        }
    }

    private void enqueue(Sound sound) {
        for (Iterator<Sound> it = mQueue.iterator(); it.hasNext();) {
            if (it.next().canBeSkipped) it.remove();
        }
        if (mCurrent != null && mCurrent.canBeSkipped) {
            stopCurrent();
        }
        mQueue.add(sound);
        if (mCurrent == null) {
            playNext();
        }
    }

    private void stopCurrent() {
        if (mCurrent != null) {
            mPlayer.reset();
            mCurrent = null;
        }
    }

    /** Starts the first queued sound that can be played; a missing file is passed over. */
    private void playNext() {
        while (mCurrent == null && !mQueue.isEmpty()) {
            Sound sound = mQueue.removeFirst();
            try {
                AssetFileDescriptor fd = sound.fd != null ? sound.fd : mAssets.openFd(sound.path);
                if (mPlayer == null) {
                    mPlayer = new MediaPlayer();
                    mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    mPlayer.setOnCompletionListener(this);
                }
                mPlayer.reset();
                mPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
                mPlayer.prepare();
                mPlayer.start();
                mCurrent = sound;
            } catch (IOException | RuntimeException e) {
                Log.w(TAG, "Cannot play " + sound.path + ": " + e.getMessage());
            }
        }
    }
}
