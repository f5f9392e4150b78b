/*
 * Part of the backend stand-in (see Backend): the endpoints of login, register, codes, user info and settings, class, messages, orders and pay, upload and report, app version.
 */
package backend;

public class AccountApi {

    static void register(final Backend b) {
    }
}
