/*
 * Keeps one MediaPlayer at a time behind a lazily created singleton and reports its life to a
 * single PlayerCallback. Each start call stores the callback, user data and resume setting,
 * replaces any old player through resetPlayer and prepares the source asynchronously. The
 * MediaPlayer listener methods drive the rest: onPrepared starts playback, while completion, error
 * and a finished seek all end in releaseAndNotify. That method frees the player, works out the
 * resume position and calls onFinished at most once. The integer state is 2 while preparing, 4
 * after an error, 5 when prepared without a callback, 6 once started and 8 on completion.
 */
package com.telnevia.b2s.view;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;

import app.player.PlayerConstants;

public class MediaPlayerManager
        implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnSeekCompleteListener, PlayerConstants
{

    public static class PlayerCallbackAdapter implements PlayerCallback
    {
        @Override
        public void onStarted(MediaPlayer mediaPlayer, Object data)
        {
        }

        @Override
        public void onFinished(Object data, int error)
        {
        }

    }

    public static interface PlayerCallback
    {
        void onStarted(MediaPlayer mediaPlayer, Object data);

        void onFinished(Object data, int error);
    }


    /**
     * Created on first use by getInstance; isPlaying and stop check it without creating it.
     */
    private static MediaPlayerManager instance = null;

    public static MediaPlayerManager getInstance()
    {
        if (instance == null)
            instance = new MediaPlayerManager();
        return instance;
    }

    public static final int TYPE_PATH = 1;
    public static final int TYPE_RESOURCE = 2;
    public static MediaPlayer play(Context context, String path, PlayerCallback callback, Object data)
    {
        // A resume position of 0 asks releaseAndNotify to record where playback stopped.
        return getInstance().startPlayback(context, path, callback, data,0);
    }
    public static MediaPlayer playResource(Context context, int resId, PlayerCallback callback)
    {
        return getInstance().startResourcePlayback(context, resId, callback);
    }
    public static MediaPlayer playFromStart(Context context, String path, PlayerCallback callback, Object data)
    {
        // -1 turns that recording off, so releaseAndNotify returns -1.
        return getInstance().startPlayback(context, path, callback, data,-1);
    }
    private MediaPlayer player;
    private PlayerCallback callback;
    private Object userData;
    private int resumePosition = 0;
    private int state = 0;

    @Override
    public void onSeekComplete(MediaPlayer mp)
    {
        // A finished seek ends playback the same way as a completion, recording the position if
        // playback had started.
        releaseAndNotify(false, 0);
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        // Without a callback the prepared source is never played and is released at once, so
        // startPlayback with a null callback plays nothing. Resource playback avoids this by
        // installing an adapter.
        if (null != callback)
        {
            // onStarted runs before start(), so the callback sees the player before playback
            // begins.
            callback.onStarted(mp, userData);
            state = 6;
            player.start();
        }
        else
        {
            state = 5;
            releaseAndNotify(true, 0);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        state = 4;
        releaseAndNotify(false, what);
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        state = 8;
        releaseAndNotify(false, 0);
    }

    private void resetPlayer()
    {
        if (null == player)
        {
            player = new MediaPlayer();
        }
        else
        {
            // The old player is stopped and released before a new one is made, so at most one
            // player is held. The new instance needs all four listeners registered again.
            player.stop();
            player.release();
            player = null;
            player = new MediaPlayer();
        }
        state = 0;
        player.setOnSeekCompleteListener(this);
        player.setOnPreparedListener(this);
        player.setOnErrorListener(this);
        player.setOnCompletionListener(this);
    }

    public MediaPlayer startPlayback(Context context, String path, PlayerCallback callback, Object data, int srcResumePos)
    {
        // An empty path returns null and leaves any current playback untouched.
        if (TextUtils.isEmpty(path))
            return null;
        this.callback = callback;
        this.userData = data;
        // -1 means no resume position is recorded when playback stops
        this.resumePosition = srcResumePos;
        try
        {
            resetPlayer();
            try
            {
                state = 2;
                // Without a context the path goes straight to setDataSource as a file path or URL;
                // with one it is parsed as a Uri.
                if (null == context)
                    player.setDataSource(path);
                else
                {
                    Uri uri = Uri.parse(path);
                    player.setDataSource(context, uri);
                }
                player.prepareAsync();
            }
            catch (Exception e)
            {
                state = 4;
                // A failing setDataSource or prepareAsync releases the new player and reports
                // error -100001 through onFinished, if a callback was given.
                releaseAndNotify(false, -100001);
                return null;
            }
        }
        catch (Exception e)
        {
            // Failures in resetPlayer itself are only logged, and whatever player exists is
            // returned.
            state = 4;
            e.printStackTrace();
        }
        return player;
    }

    public static MediaPlayer playResource(Context context, int resId)
    {
        return getInstance().startResourcePlayback(context, resId, null);
    }

    public MediaPlayer startResourcePlayback(Context context, int resId, PlayerCallback callback)
    {
        this.callback = callback;
        this.userData = null;
        this.resumePosition = -1;
        try
        {
            resetPlayer();
            try
            {

                AssetFileDescriptor afd = context.getResources().openRawResourceFd(resId);
                // A null descriptor returns null, leaving the fresh player unprepared with state
                // 0.
                if (afd == null)
                    return null;
                state = 2;
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // MediaPlayer allows the caller to close the descriptor as soon as setDataSource
                // returns.
                afd.close();
                if (null == this.callback)
                    this.callback = new PlayerCallbackAdapter();
                player.prepareAsync();
            }
            catch (Exception e)
            {
                state = 4;
                releaseAndNotify(false, -100001);
                return null;
            }
        }
        catch (Exception e)
        {
            state = 4;
            e.printStackTrace();
        }
        return player;
    }

    public static boolean resume()
    {
        // getInstance creates the manager if needed; with no current player this returns false and
        // does nothing.
        if (null == getInstance().player)
            return false;
        getInstance().player.start();
        return true;
    }


    /**
     * True while the current player is started and not paused or ended.
     */
    public static boolean isPlaying()
    {
        return instance != null && instance.player != null && instance.player.isPlaying();
    }

    public static void pause()
    {
        if (null == getInstance().player)
            return;
        getInstance().player.pause();
    }

    public static void stop(boolean stopByUser)
    {
        if (instance == null)
            return;
        instance.releaseAndNotify(stopByUser, 0);
    }

    public static void stopSilently(boolean stopByUser)
    {
        if (instance == null)
            return;
        Object tempUserData = instance.userData;
        instance.releaseAndNotify(stopByUser, 0);

    }

    public int releaseAndNotify(boolean stopByUser, int error)
    {
        // A user stop drops the callback first, so the player is released without onFinished.
        if (stopByUser)
            callback = null;
        if (null != player)
        {
            if (resumePosition > -1)
            {
                resumePosition = 0;
                // The position is read only when state is above 5, that is after start or
                // completion; a player stopped while still preparing resumes from 0.
                if (state > 5)
                {
                    // keep the current position unless it is past the end or over 10 minutes
                    resumePosition = player.getCurrentPosition();
                    // Example: stopping at 125000 ms of a 300000 ms track gives 125000, while any
                    // position past the duration or above 600000 ms gives 0.
                    if (resumePosition > player.getDuration() || resumePosition > 10 * 60 * 1000)
                        resumePosition = 0;
                }
            }
            player.reset();
            player.release();
            state = 0;
            player = null;
        }
        // The result and user data are copied out before the fields are reset to -1 and null, so
        // the next playback starts clean.
        int resume = resumePosition;
        Object data = userData;
        resumePosition = -1;
        userData = null;
        if (null != callback)
        {
            PlayerCallback cb = callback;
            // Clearing the field before calling onFinished lets the callback start new playback
            // without its new callback being wiped afterwards, and makes a second release skip the
            // notification.
            callback = null;
            cb.onFinished(data, error);

        }
        return resume;
    }

    public static void reportProgress(int currentPosition, int duration)
    {
        if (currentPosition > 0 && currentPosition > 1 * 1000)
        {
            int seconds = currentPosition / 1000; // 转成秒
        }

    }
}
