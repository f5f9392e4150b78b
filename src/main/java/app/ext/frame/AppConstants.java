/*
 * Holds the cache key for the app object and an http scheme name.
 */
package app.ext.frame;

public interface AppConstants {
    public static final String APP_KEY = "app";

    public static final String HTTP_SCHEME = "http";
}
