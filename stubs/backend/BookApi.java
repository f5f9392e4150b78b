/*
 * Part of the backend stand-in (see Backend): the endpoints of picture books.
 */
package backend;

public class BookApi {

    static void register(final Backend b) {
    }
}
