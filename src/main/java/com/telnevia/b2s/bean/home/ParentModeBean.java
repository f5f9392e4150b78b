/*
 * Holds an AdBean, a beanJson string, and type, num, value, url and isAnswer fields.
 */
package com.telnevia.b2s.bean.home;

import com.telnevia.b2s.bean.teacher.AdBean;

public class ParentModeBean {
    public int type;
    public int num;
    public String value;
    public boolean isAnswer;
    public String url;
    public AdBean adBean;
    public String beanJson;
}
