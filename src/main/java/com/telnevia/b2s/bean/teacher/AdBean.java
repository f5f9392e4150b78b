package com.telnevia.b2s.bean.teacher;

import com.telnevia.b2s.bean.CourseBeans;

import java.io.Serializable;

/**
 * Serializable, so a non-null jumpExtra must be serializable too, or writing this object throws.
 */
public class AdBean implements Serializable{
	public String id;// 主键id
	public String bannerImg;// banner图
	public String title;// banner标题
	public String tag;// banner标签
	public int jumpType;// 跳转类型，1外链，2内部功能列表，3内部功能详情，4APP
	public CourseBeans.JumpExtra jumpExtra;//跳转资源信息,json对象
	public String shareUrl;// banner分享链接
	public int saleType;// 促销类型 ：1活动 2外部
	public int needLogin;//是否需要进行登陆
	public int isShare;//是否可以分享
	public String shareImg;// shareImg
	public String shareText;// shareText
}
