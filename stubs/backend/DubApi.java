/*
 * Part of the backend stand-in (see Backend): the endpoints of dubbing.
 */
package backend;

public class DubApi {

    static void register(final Backend b) {
    }
}
