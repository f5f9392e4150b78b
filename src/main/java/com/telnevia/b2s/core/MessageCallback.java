package com.telnevia.b2s.core;

/**
 * A page that takes its messages (its own timers and the events it registered for) in
 * onMessage(what, arg0, arg1), as PageHost delivers them (account/UserInfoFragment,
 * account/WealthFragment, task/TaskTestFragment).
 */
public interface MessageCallback {
    void onMessage(int what, int arg0, Object arg1);
}
