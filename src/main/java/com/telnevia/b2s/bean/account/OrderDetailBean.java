package com.telnevia.b2s.bean.account;

/**订单详情 */
public class OrderDetailBean {

	/** 商品名称*/
	public String name;
	/** 商品价格*/
	public String price;
	/** 商品图*/
	public String cover;
	/** 订单号*/
	public String orderId;
	/** 实付金额*/
	public String realPay;
	/** 支付方式*/
	public String payMethod;
	/** 支付时间*/
	public String payTime;

	/** 有效时间*/
	public String valid;
	public String remark;
}
