/*
 * Plain event record whose toString builds one log line per event type. A progress value is
 * printed divided by 1000 with an s suffix, so 1500 prints 1.5s. Buffering appends a percent sign,
 * and an error shows both value and message. Unknown types print the class name with type, value,
 * message and detail.
 */
package app.player;

public class PlayerEvent implements PlayerConstants{
    public int type = -1;

    public int value = -1;

    public String message = null;

    public String detail = null;

    @Override
    public String toString() {
        String str = null;
        switch(type){
            case EVENT_BUFFERING:
                str = "Evt@:Buffering(" + EVENT_BUFFERING + ")," + value+ "%";
                break;
            case EVENT_PREPARED:
                str = "Evt@:Prepared(" + EVENT_PREPARED + ")," + "dur=" + value;
                break;
            case EVENT_COMPLETE:
                str = "Evt@:Complete(" + EVENT_COMPLETE + ")";
                break;
            case EVENT_PROGRESS:
                str = "Evt@:Progress(" + EVENT_PROGRESS + ")," + value / 1e3f + "s";
                break;

            case EVENT_ERROR:
                str = "Evt@:Error(" + EVENT_ERROR + ")" + ",err=" + value + ",ext=" + message;
                break;
            default:
                str = PlayerEvent.class.getName()+":("+type+","+value+","+message+")"+detail;
                break;

        }
        return str;
    }
}
