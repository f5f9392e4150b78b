package app.dialog;

import android.app.Dialog;
import android.content.Context;

/**
 * A prompt dialog. PostReplyAdapter2's row holder declares a field of this type and never uses it.
 */
public class PromptDialog extends Dialog {

    public PromptDialog(Context context) {
        super(context);
    }
}
