/*
 * Shared integer codes for results, player events and play states, plus progress arithmetic in
 * millionths, and the callback interface the listeners here implement. The ranges keep the codes
 * apart: play states are 0 to 9, events start above 100, and extra codes start above 1000.
 */
package app.player;

public interface PlayerConstants{
    public static final int ACTIVE_STATE = 6;
    // "what" values below this limit are play states and get stored
    public static final int STATE_LIMIT = 1000;
    public static final int CODE_SUCCESS = 1;
    public static final int CODE_NONE = 0;
    /**
     * Results count down from zero: CODE_FAILED is -1, CODE_INVALID is -2 and CODE_UNSUPPORTED is
     * -3.
     */
    public static final int CODE_FAILED = CODE_NONE - CODE_SUCCESS;
    public static final int CODE_INVALID = CODE_NONE - CODE_SUCCESS - CODE_SUCCESS;
    public static final int CODE_UNSUPPORTED = CODE_NONE - CODE_SUCCESS - CODE_SUCCESS - CODE_SUCCESS;


    public static final int EVENT_BASE = 100;
    /**
     * Events run consecutively: prepared is 101, complete 102, progress 103, error 104 and
     * buffering 105.
     */
    public static final int EVENT_PREPARED = EVENT_BASE + CODE_SUCCESS;
    public static final int EVENT_COMPLETE = EVENT_PREPARED + CODE_SUCCESS;
    public static final int EVENT_PROGRESS = EVENT_COMPLETE + CODE_SUCCESS;
    public static final int EVENT_ERROR = EVENT_PROGRESS + CODE_SUCCESS;
    public static final int EVENT_BUFFERING = EVENT_ERROR + CODE_SUCCESS;

    /**
     * EXTRA_EVENT is 1001 and EXTRA_STATE is 1002. Both are above STATE_LIMIT, so PlaybackState
     * never stores them as state.
     */
    public static final int EXTRA_EVENT = STATE_LIMIT + CODE_SUCCESS;
    //状态
    public static final int EXTRA_STATE = EXTRA_EVENT + CODE_SUCCESS;

    public static final int PROGRESS_SCALE = 1000000;



    //------------------------------------
    //播放状态
    public static final int STATE_IDLE = 0;
    public static final int STATE_INITIALIZED = 1;
    public static final int STATE_ERROR = 2;
    /**
     * STATE_END shares the value 2 with STATE_ERROR, so a switch cannot tell them apart.
     */
    public static final int STATE_END = 2;
    public static final int STATE_PREPARING = 3;
    public static final int STATE_STOPPED = 4;
    public static final int STATE_PREPARED = 5;
    public static final int STATE_PLAYING = 6;
    public static final int STATE_PAUSED = 7;
    public static final int STATE_COMPLETED = 8;
    public static final int STATE_SUSPENDED = 9;


    public static class ProgressUtils{
        /**
         * Returns the fraction in millionths, capped at PROGRESS_SCALE: a current of 250 out of
         * 1000 gives 250000, and a current at or beyond duration gives 1000000. The multiplication
         * is done in long before dividing.
         */
        static public int ratioToMicros(long current, long duration){
            return current < duration? (int)(current * PROGRESS_SCALE / duration):PROGRESS_SCALE;
        }
        /**
         * Inverse of ratioToMicros: 250000 of a total of 400 gives 100, and fractions at or above
         * the scale return total.
         */
        static public int scaleByMicros(long fraction, int total){
            return fraction < PROGRESS_SCALE? (int)(fraction * total / PROGRESS_SCALE): total;
        }

        /**
         * An input of 0.5 gives 500000; 1 or more clamps to PROGRESS_SCALE.
         */
        static public int fractionToMicros(float percent){
            return percent >= 1f? PROGRESS_SCALE: ((int)(percent* PROGRESS_SCALE));
        }
    }

    
    public static interface PlaybackListener{
        public boolean onStateChanged(String url, int state);
        public boolean onProgressChanged2(String url,int progress,int buffer,int duration);
    }


}
