/*
 * Part of the backend stand-in (see Backend): the endpoints of homework, tasks, exams and teacher tools.
 */
package backend;

public class TaskApi {

    static void register(final Backend b) {
    }
}
