/*
 * Wraps a single new-package gift entry of type MyGiftTypeBean.GiftTypeBean.
 */
package com.telnevia.b2s.bean;

import com.telnevia.b2s.bean.account.MyGiftTypeBean;

/**
 * 主页的数据
 */

public class HomeInfoBean {
    public MyGiftTypeBean.GiftTypeBean newPackage;
}
