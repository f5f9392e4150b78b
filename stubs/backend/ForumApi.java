/*
 * Part of the backend stand-in (see Backend): the endpoints of the parents' forum.
 */
package backend;

public class ForumApi {

    static void register(final Backend b) {
    }
}
