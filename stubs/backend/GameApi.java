/*
 * Part of the backend stand-in (see Backend): the endpoints of games.
 */
package backend;

public class GameApi {

    static void register(final Backend b) {
    }
}
