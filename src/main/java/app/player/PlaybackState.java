/*
 * Records the last reported url, play state and progress triple, and tells callers whether a
 * progress update changed anything. The progress values reset to -1 whenever a different or null
 * url arrives, or when playback is initialized or stopped.
 */
package app.player;

import app.player.PlayerConstants.PlaybackListener;

public class PlaybackState implements PlayerConstants,PlaybackListener{
    //上一次url
    public String url;
    public int state = 0;
    
    public int duration = -1;
    public int progress = -1;
    public int buffered = -1;


    @Override
    public boolean onStateChanged(String url,int what2){
        if(this.url == null || url == null || !url.equals(this.url) || what2 == STATE_INITIALIZED || what2 == STATE_STOPPED){
            // new url or restart: clear the progress values
            duration = -1;
            progress = -1;
            buffered = -1;
        }
        this.url = url;
        // Codes at or above STATE_LIMIT, such as EXTRA_EVENT, update url but leave state
        // unchanged.
        if(what2 < STATE_LIMIT){
            state = what2;
        }
        return true;
    }

    @Override
    public boolean onProgressChanged2(String url,int progress2,int buffered2,int duration2){
        // The url argument is ignored. For example, repeating the same progress, buffer and
        // duration of 1000, 50 and 60000 returns false.
        boolean changed = false;
        if(duration != duration2){
            duration = duration2;
            changed = true;
        }
        if(buffered != buffered2){
            buffered = buffered2;
            changed = true;
        }
        if(progress != progress2){
            progress = progress2;
            changed = true;
        }
        return changed;
    }

    /**
     * Idle, initialized, error, preparing and stopped all count as inactive.
     */
    public boolean isActive(){
        switch(state){
            case STATE_PREPARED:case STATE_PLAYING:case STATE_PAUSED:case STATE_COMPLETED:case STATE_SUSPENDED:
                return true;
            default:
                return false;
        }
    }

}
