/*
 * Fans playback callbacks out to every non-null listener stored as a value in this map; the keys
 * are not read here. A shared PlaybackState filters first. Progress updates are forwarded only
 * when duration, buffer or progress differ from the last stored values. State changes are
 * forwarded whenever state.onStateChanged returns true, which the base PlaybackState always does.
 */
package app.player;

import app.player.PlayerConstants.PlaybackListener;
import java.util.HashMap;
import java.util.Map;

public class CompositeListener extends HashMap<Object,PlaybackListener> implements PlaybackListener{

    public PlaybackState state = new PlaybackState();
    @Override
    public boolean onStateChanged(String url,int what2) {
        if(state.onStateChanged(url,what2)){
            notifyStateChanged(url,what2);
        }

        // Always reports handled, whether or not anything was forwarded.
        return true;

    }

    public void notifyStateChanged(String url,int state) {
        for (Map.Entry<Object, PlaybackListener> entry : this.entrySet()) {
            PlaybackListener listener = entry.getValue();
            if (listener != null) {
                listener.onStateChanged(url,state);
            }
        }
    }

    @Override
    public boolean onProgressChanged2(String url,int progress,int buffer,int duration) {
        if(state.onProgressChanged2(url,progress,buffer,duration)){
            notifyProgressChanged(url,progress,buffer,duration);
        }

        return true;
    }

    public void notifyProgressChanged(String url, int progress,int buffer, int duration) {
        for (Map.Entry<Object, PlaybackListener> entry : this.entrySet()) {
            PlaybackListener listener = entry.getValue();
            if (listener != null) {
                listener.onProgressChanged2(url,progress,buffer,duration);
            }
        }
    }

    public boolean isActive() {
        return state.isActive();
    }

    
    /**
     * hashCode comes from the state object, not from the map entries. Equality is identity, so two
     * composites with identical listeners never compare equal.
     */
    @Override
    public int hashCode(){
        
        return state.hashCode();
    }

    @Override
    public boolean equals(Object obj){
        return obj == this;
    }
}
