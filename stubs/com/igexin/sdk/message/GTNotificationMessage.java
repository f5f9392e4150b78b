/*
 * Stand-in for the push service SDK's GTNotificationMessage (com.igexin.sdk.message), which no
 * registry serves. The app only receives it in GTIntentService's notification callbacks and reads
 * nothing from it; with no push server the stand-in never sends a notification message.
 */
package com.igexin.sdk.message;

public class GTNotificationMessage {
}
