/*
 * Base class for the view of one growth-path node. Subclasses fill itemView and bigLevel in bind,
 * and the holder passes toasts and delayed messages to the PageHost given at construction. When
 * that host is null, both of these relays do nothing.
 */
package com.telnevia.b2s.growth;

import android.view.View;

import app.frame.PageHost;

import com.telnevia.b2s.bean.growth.GrowBean;

/**
 * 成长路径每一节点的界面的基类，所有展示节点界面的类都继承该基类。
 */
public class GrowItemHolder {
	
	/**
	 * 此节点所处的位置
	 */
	public int position = -1;
	
	/**
	 * 挂接的事件listener。
	 */
	public PageHost listener;
	
	/**
	 * 网络接口返回的单个成长节点的数据对象。
	 */
	public GrowBean.BigLevelBean bigLevel;
	
	/**
	 * 界面上元素的根view。
	 */
	public View itemView;
	
	public GrowItemHolder(PageHost listener){
		this.listener = listener;
	}
	
	public void forwardMessage(String message) {
		if(listener == null) return;
		listener.showToast(message);
	}
	
	/**
	 * Returns -1 when no host is attached and 0 once the message has been handed to it, so a
	 * caller can tell whether it was sent.
	 */
	protected int sendEvent(int id, int arg1, Object arg2, int delay) {
		if(listener == null) return -1;
		listener.sendMessage(id, arg1, arg2, delay);
		return 0;
	}
	
	public void handleEvent(int id, int arg1, Object arg2) {
	}
	
	/**
	 * 数据绑定方法，子类应该把每一项的数据以及UI初始化都放在此方法中。
	 * @param grow 对应节点在网络接口中返回的节点数据对象。
	 * @param position 此节点所处的位置。
	 */
	public void bind(GrowBean grow, int position){
		// Subclasses that override bind should call this or set position themselves, since
		// toString reports it.
		this.position = position;
	}
	
	/**
	 * 回收正在使用的资源。
	 */
	public void onRecycle(){}
	
	/**
	 * 节点从页面上移走后执行此方法。
	 */
	public void onDetach(){}
	
	/**
	 * 节点所关联的点击事件在此处理。
	 * @param v
	 */
	public void onClick(View v){}
	
	@Override
	public String toString() {
		return getClass()+"@"+position;
	}
}
