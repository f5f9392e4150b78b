/*
 * Serializable holder for account, password and role strings.
 */
package com.telnevia.b2s.bean;

import java.io.Serializable;

public class LoginBean implements Serializable {

    public String account;
    public String pwd;
    public String role;

}
