/*
 * Dialog content made of one avatar and two text strings, msg and copy.
 */
package com.telnevia.b2s.bean.activetask;

import com.telnevia.b2s.bean.UserBean;

public class FrameDlgBean {
    public UserBean.AvatarBean avatar;
    public String msg;
    public String copy;
}
