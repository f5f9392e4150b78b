/*
 * Adds Chinese and English text and an end-time helper to PicBookRecBean.
 */
package com.telnevia.b2s.bean.task;

import com.telnevia.b2s.bean.picbooks.PicBookRecBean;

public class TaskDubBean extends PicBookRecBean {

	public String cn;
	public String en;
	
	/**
	 * If ms is positive, returns from times 1000 plus ms, else end times 1000, cut to int.
	 * Example: from 2, ms 300 gives 2300.
	 */
	public int getEndMs() {
		return (int)(ms > 0 ? from * 1000.0F + ms : end * 1000.0F);
	}
}
