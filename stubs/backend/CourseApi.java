/*
 * Part of the backend stand-in (see Backend): the endpoints of courses and live classes.
 */
package backend;

public class CourseApi {

    static void register(final Backend b) {
    }
}
