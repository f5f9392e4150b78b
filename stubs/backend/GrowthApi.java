/*
 * Part of the backend stand-in (see Backend): the endpoints of the grow tree, ranks, growth and PK.
 */
package backend;

public class GrowthApi {

    static void register(final Backend b) {
    }
}
