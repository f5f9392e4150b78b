package app.frame;

/**
 * Placeholder for building PageHost only (part 1 of issue 3): the real ViewHelper is written by
 * part 2 and replaces this file.
 */
public interface ViewHelper {

    public static class DensityUtil {
    }
}
