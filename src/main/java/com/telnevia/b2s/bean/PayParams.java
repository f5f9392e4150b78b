package com.telnevia.b2s.bean;

import org.json.JSONObject;

/**
 * A confirmed order (PayOrderClient.confirmOrder): what PayManager hands to the payment service,
 * or, when the order failed, only error.
 */
public class PayParams {

    /** Why the order failed; null for a confirmed order. */
    public String error;
    public String payId;
    public int ext;
    /** The payment service: "weixin" or "alipay". */
    public String payType;
    /** The server's order data for the payment service ("info"), as JSON text. */
    public String info;

    public static PayParams parse(JSONObject info, String type) {
        PayParams params = new PayParams();
        params.payType = type;
        params.info = info.toString();
        return params;
    }
}
