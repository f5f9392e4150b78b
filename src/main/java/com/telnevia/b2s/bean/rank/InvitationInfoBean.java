/*
 * Serializable holder for an invitation's avatar, title, subtitle, url and from text.
 */
package com.telnevia.b2s.bean.rank;

import java.io.Serializable;

public class InvitationInfoBean implements Serializable{
	
	public String avatar;
	public String title;
	public String subtitle;
	public String url;
	public String from;
	
}
