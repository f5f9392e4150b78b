/*
 * Stand-in for the push service SDK's GTCmdMessage (com.igexin.sdk.message), which no registry
 * serves: the result of a command (setTag, feedback) handed to
 * GTIntentService.onReceiveCommandResult.
 */
package com.igexin.sdk.message;

public class GTCmdMessage {

    private final int action;

    public GTCmdMessage(int action) {
        this.action = action;
    }

    public int getAction() {
        return action;
    }
}
