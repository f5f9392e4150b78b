/*
 * Binds one item's cover, thumbnail, progress bar and placeholder views to a shared PlayerManager.
 * The controller registers itself with the registry under its own key and receives state and
 * progress callbacks through its inherited PlaybackState fields. It acts only when isCurrent
 * holds: a request id is set, and currentUrl, the url this controller asked for, matches url, the
 * one last reported by a callback. play and playWithType load, pause or resume through the
 * registry depending on the request id and stored state, and the callbacks then update the views.
 */
package app.player;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import app.frame.ViewHelper;

public class MediaViewController extends PlaybackState implements ViewHelper {

    protected ImageView coverView = null,thumbView = null;
    protected View placeholderView = null;
    protected int showMode = -1,hideMode = -1;

    /**
     * -1 means no active request, and isCurrent is false while it holds.
     */
    public int requestId = -1;
    protected ProgressBar progressBar;
    protected int mode;
    protected PlayerManager registry;
    protected String currentUrl = null;

    /**
     * Moves registration from the old registry to the new one; passing null just unregisters.
     */
    public MediaViewController setRegistry(PlayerManager registry2){
        if(registry != null){
            registry.remove(this);
        }
        registry = registry2;
        if(registry != null){
            registry.put(this,this);
        }

        return this;
    }

    /**
     * The registry reference is cleared only after stop, because stop calls registry.stop when
     * this controller is current.
     */
    public void detach(){
        if(registry != null){
            registry.remove(this);
            stop();
            registry = null;
        }
    }
    /**
     * Views are hidden whenever a url was requested, but the player is stopped only if the last
     * reported url is this controller's.
     */
    public void stop(){
        if(currentUrl != null){
            hideViews(0);
            if(isCurrent()) {
                currentUrl = null;
                requestId = -1;

                registry.stop(true);
            }
        }
    }

    private boolean isCurrent(){
        return requestId != -1 && currentUrl != null && (currentUrl == url || (url != null && currentUrl.equals(url)));
    }
    public void pause(){
        if(isCurrent()){
            registry.pause();
        }
    }

    public void resume(){
        if(isCurrent()){
            registry.resume();
        }
    }

    /**
     * Besides being current, the given url must equal the requested one, so a seek meant for
     * another item is dropped.
     */
    public void seekTo(String url, int ms){
        if(isCurrent() && currentUrl.equals(url)){
            registry.seekTo(ms);
        }
    }

    /**
     * currentUrl is set before the load so that isCurrent can match callbacks for this url.
     * registry must be non-null here.
     */
    public void requestLoad(String url,int type){
        currentUrl = url;
        registry.load(url,type);
    }

    public void setUrlState(String url, int c){
        currentUrl = url;
        if(isCurrent()) {
            registry.applyState(c);
        }
    }

    public MediaViewController setCoverView(ImageView coverView) {
        this.coverView = coverView;
        return this;
    }

    public MediaViewController setThumbView(ImageView thumbView) {
        this.thumbView = thumbView;
        return this;
    }

    public MediaViewController setPlaceholderView(View placeholderView) {
        this.placeholderView = placeholderView;
        return this;
    }

    public MediaViewController setShowMode(int showMode) {
        this.showMode = showMode;
        return this;
    }

    public MediaViewController setHideMode(int hideMode) {
        this.hideMode = hideMode;
        return this;
    }

    public MediaViewController setProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
        return this;
    }


    /**
     * A progress of -1 or less keeps the bar's current value. A SeekBar stays visible, while other
     * progress bars and the placeholder become invisible.
     */
    public void hideViews(int progress){
        ViewUtil.swapToSecond(coverView,thumbView);
        ViewUtil.applyMode(thumbView,hideMode);
        if(progressBar != null){
            if(progress > -1){
                progressBar.setProgress(progress);
            }
            if(!(progressBar instanceof SeekBar)) {
                progressBar.setVisibility(View.INVISIBLE);
            }
        }
        if(placeholderView != null){
            placeholderView.setVisibility(View.INVISIBLE);
        }
    }



    // returns 0 = nothing, 1 = paused, 2 = resumed, 3 = newly loaded
    public int playWithType(String url, int requestId,ViewOptions options,int type) {
        //id 变化才更新。
        int result = 0;
        // A new request id, or a different non-null url under the same id, counts as a new
        // request. For example, id 5 followed by id 5 with the same url falls through to the state
        // switch below. Views from the previous request are hidden before the new options replace
        // them.
        if(requestId != this.requestId || currentUrl != null && url != null && !currentUrl.equals(url)) {
            if(currentUrl != null) {
                hideViews(0);
            }
            this.setCoverView(options.coverView).setThumbView(options.thumbView).setShowMode(options.showMode).setHideMode(options.hideMode).setProgressBar(options.progressBar).setPlaceholderView(options.placeholderView);
            this.requestId = requestId;
            mode = options.mode;
            requestLoad(url,type);
            result = 3;
        }else{
            switch (state){
                // The same item after it stopped, ended or failed: the views are reapplied and the
                // url reloaded, but the result stays 0.
                case STATE_INITIALIZED:case STATE_ERROR:case STATE_STOPPED:case STATE_COMPLETED:
                    this.setCoverView(options.coverView).setThumbView(options.thumbView).setShowMode(options.showMode).setHideMode(options.hideMode).setProgressBar(options.progressBar).setPlaceholderView(options.placeholderView);
                    mode = options.mode;
                    requestLoad(url, type);
                    break;
                case STATE_PLAYING:
                    //同一个url的播放
                    pause();
                    result = 1;
                    break;
                case STATE_PAUSED:case STATE_SUSPENDED:
                    resume();
                    result = 2;
                    break;
                default:
                    break;
            }
        }

        return result;
    }
    
    /**
     * Only a lowercase .mp3 suffix selects type 2; null or empty urls use type 1.
     */
    public int play(String url, int requestId,ViewOptions options) {
        // type 2 for mp3 files, 1 otherwise
        int type = 1;
        if(!TextUtils.isEmpty(url) && url.endsWith(".mp3")){
            type = 2;
        }
        return playWithType(url,requestId,options,type);
    }

    @Override
    public boolean onProgressChanged2(String url, int progress, int buffer, int duration){
        // Ignored unless this controller is current, has a bar and gets a positive duration; in
        // that case it returns true without updating the stored values.
        if(progressBar != null && isCurrent()
                && duration > 0){
            //重新设置最大值。
            if(duration != this.duration){
                progressBar.setProgress(0);
                this.progress = 0;
            
                progressBar.setMax(duration);
            }
            if(progress != this.progress){
                progressBar.setProgress(progress);
            }
            return super.onProgressChanged2(url,progress,buffer,duration);
        }
        return true;
    }

    @Override
    public boolean onStateChanged(String url,int what2) {
        // super runs first, so url already holds the reported url when isCurrent is checked.
        boolean bool = super.onStateChanged(url,what2);
        if(!isCurrent()){
            // another item started playing: reset this one
            if(what2 == STATE_PLAYING && currentUrl != null){
                hideViews(0);
                currentUrl = null;
                requestId = -1;
            }
            return bool;
        }

        switch (state){
            case STATE_STOPPED: case STATE_COMPLETED:
                currentUrl = null;
                requestId = -1;
                // fall through
            case STATE_INITIALIZED:case STATE_ERROR:
                // If mode has KEEP_PROGRESS_ON_COMPLETE set, a completed item passes -1 so the bar
                // keeps its final value; every other case resets the bar to 0. For example, mode 1
                // with STATE_COMPLETED gives -1.
                hideViews(state != STATE_COMPLETED || !hasFlag(mode, ViewOptions.KEEP_PROGRESS_ON_COMPLETE) ? 0 : -1);

                break;
            case STATE_PREPARING:
            case STATE_SUSPENDED:
                ViewUtil.swapToFirst(coverView,thumbView);
                break;
            case STATE_PLAYING:
                ViewUtil.swapToSecond(coverView,thumbView);
                ViewUtil.applyMode(thumbView,showMode);

                if(progressBar != null)progressBar.setVisibility(View.VISIBLE);
                if(placeholderView != null)placeholderView.setVisibility(View.VISIBLE);
                break;
            case STATE_PAUSED:
                ViewUtil.applyMode(thumbView,hideMode);
                break;
            default:
                break;
        }

         return bool;

    }
    
    /**
     * Bit test: hasFlag(3, 1) is true and hasFlag(2, 1) is false.
     */
    public static boolean hasFlag(int state, int bit){
        return (state & bit) != 0;
    }

    /**
     * Builder for the views and modes that playWithType copies into the controller on each new
     * request. The show and hide modes are passed to ViewUtil.applyMode.
     */
    public static class ViewOptions {
        public static final int KEEP_PROGRESS_ON_COMPLETE = 1;

        public ImageView coverView = null, thumbView = null;
        public View placeholderView = null;
        public int showMode = -1, hideMode = -1;

        public ProgressBar progressBar;

        public int mode = 0;

        public ViewOptions withViews(ImageView coverView, ImageView thumbView) {
            return setViews(coverView, thumbView, null, null);
        }

        public ViewOptions withViewsAndBar(ImageView coverView, ImageView thumbView, ProgressBar bar) {
            return setViews(coverView, thumbView, bar, null);
        }

        public ViewOptions setViews(ImageView coverView, ImageView thumbView, ProgressBar bar, View placeholder) {
            this.progressBar = bar;
            this.coverView = coverView;
            this.thumbView = thumbView;
            this.placeholderView = placeholder;
            return this;
        }

        public ViewOptions withMode(int type){
            this.mode = type;
            return this;
        }
        public ViewOptions withModes(int show,int hide){
            this.hideMode = hide;
            this.showMode = show;
            return this;
        }
    }



}
