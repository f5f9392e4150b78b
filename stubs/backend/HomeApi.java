/*
 * Part of the backend stand-in (see Backend): the endpoints of the home pages.
 */
package backend;

public class HomeApi {

    static void register(final Backend b) {
    }
}
