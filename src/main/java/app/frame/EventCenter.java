/*
 * Routes integer-coded events from senders to subscribed listeners and delivers them on the main
 * thread. A static sparse array maps each event id to a Channel, which is the list of
 * Registrations bound to that id. Each Registration keeps the list of Channels it joined, so bind,
 * unbind and clear update both sides together and drop a channel once it empties. A sender builds
 * an Event with newEvent, fills in code, data and extras, and calls dispatch, which posts the
 * event to MainThreadHandler; run then calls onEvent for each registration still in the channel at
 * that moment.
 */
package app.frame;

import android.util.SparseArray;

import app.ext.frame.MainThreadHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class EventCenter
{
	/**
	 * Keyed by event id. An entry exists only while at least one registration is bound, because
	 * bind adds a registration to each channel it creates and every removal path deletes a channel
	 * that reaches size zero.
	 */
	private static SparseArray<Channel> channels = new SparseArray<Channel>(8);

	/*
	使用步骤
	========
	（一个）订阅方注册侦听器：private Registration reg = new Registration(this);
	（二）订阅方绑定一个或多个事件码： reg.bind(event1).bind(event2) ……
	（三）事件消息提体广播方创建事件实例：EventCenter.newEvent(event1)
	（四）广播方广播事件：.send()
	（五）订阅方在 onEvent() 方法回调中接收消息
	（六）订阅方停止注册：reg.release()
	 */

	public static Event newEvent(int eventId) {
		Event event = new Event();
		event.id = eventId;
		return event;
	}

	// 广播不带扩展数据的消息
	public static void send(int eventId, int code, Object data) {
		// This goes through dispatch, so nothing is posted when no one is bound to eventId at send
		// time.
		EventCenter.newEvent(eventId).setCode(code).setData(data).dispatch();
	}

	// 事件接收方向实现该接口
	public interface Listener {
		void onEvent(final Registration reg, final Event event);
	}

	/**
	 * Channel extends ArrayList but compares by identity. List equality would treat two channels
	 * with equal contents, such as two empty ones, as the same object when a Registration searches
	 * for or removes it.
	 */
	private static class Channel extends ArrayList<Registration> {
		public int key;
		public Channel(int key) { super(8); this.key = key; };
		@Override
		public boolean equals(Object o) {
			return (o == this);
		}
	}

	// 事件接收方持有本对象实例
	public static class Registration extends ArrayList<Channel> {
		private Listener listener;

		public Registration(Listener listener) {
			super(8);
			this.listener = listener;
		}

		// 释放监听器
		public void release() {
			if (listener == null) {
				return;
			}
			// Nulling the listener first makes later bind calls no-ops. It also makes run skip
			// this registration if the release happens while an event is being delivered from a
			// copy that still holds it.
			listener = null;
			clear();
		}

		// 清除订阅管道并清理
		@Override
		public void clear() {
			if (this.size() == 0) {
				return;
			}
			// Each joined channel loses this registration, and a channel left empty is dropped
			// from the static map so dispatch stops posting for that id.
			for (Channel channel : this) {
				channel.remove(this); // 从管道移除订阅信息
				if (channel.size() == 0) {
					channels.remove(channel.key); // 移除空管道
				}
			}
			super.clear();
		}

		// 订阅事件
		public Registration bind(int eventId) {
			// A released registration cannot bind again, so the same instance is not reusable
			// after release.
			if (listener == null) {
				return this;
			}
			Channel channel = channels.get(eventId);
			if (channel == null) {
				channel = new Channel(eventId);
				channels.put(eventId, channel);
			}

			// Binding the same id twice leaves a single entry, so the listener gets each event
			// once per id.
			if (!channel.contains(this)) {
				channel.add(this);
				this.add(channel);
			}

			return this;
		}

		// 取消订阅
		public Registration unbind(int eventId) {
			Channel channel = channels.get(eventId);
			if (channel == null) {
				return this;
			}

			// Both sides are updated only when this registration was actually in the channel;
			// unbinding an id it never bound changes nothing.
			if (channel.remove(this)) {
				this.remove(channel);
				if (channel.size() == 0) {
					channels.remove(eventId);
				}
			}

			return this;
		}

		/**
		 * Identity equality makes channel.contains and channel.remove match this exact instance,
		 * rather than another registration bound to the same channels whose list would compare
		 * equal.
		 */
		@Override
		public boolean equals(Object o) {
			return (o == this);
		}
	}

	// 事件消息实体类
	public static class Event extends HashMap<String, Object> implements Runnable {
		/**
		 * The id selects the channel. The code and data fields are free for the sender, and the
		 * inherited map holds named extras that the typed getters below read.
		 */
		public int id;
		public int code;
		public Object data;

		public Event setExtra(String key, Object val) {
			this.put(key, val);
			return this;
		}

		public Event setCode(int code) {
			this.code = code;
			return this;
		}

		public Event setData(Object data) {
			this.data = data;
			return this;
		}

		public boolean getBoolean(final String key) {
			return getBoolean(key, false);
		}

		public boolean getBoolean(final String key, final boolean defVal) {
			final Object val = get(key);
			return (val == null || !(val instanceof Boolean)) ? defVal : (Boolean)val;
		}

		public int getInt(final String key) {
			return getInt(key, 0);
		}

		public int getInt(final String key, final int defVal) {
			final Object val = get(key);
			// Any Number is narrowed, so a Long extra of 5000000000 comes back truncated to int. A
			// value of another type, such as the String "5", yields defVal.
			return (val == null || !(val instanceof Number)) ? defVal : ((Number)val).intValue();
		}

		public long getLong(final String key) {
			return getLong(key, 0);
		}

		public long getLong(final String key, final long defVal) {
			final Object val = get(key);
			return (val == null || !(val instanceof Number)) ? defVal : ((Number)val).longValue();
		}

		public float getFloat(final String key) {
			return getFloat(key, 0);
		}

		public float getFloat(final String key, final float defVal) {
			final Object val = get(key);
			return (val == null || !(val instanceof Number)) ? defVal : ((Number)val).floatValue();
		}

		public double getDouble(final String key) {
			return getDouble(key, 0);
		}

		public double getDouble(final String key, final double defVal) {
			final Object val = get(key);
			return (val == null || !(val instanceof Number)) ? defVal : ((Number)val).doubleValue();
		}

		public String getString(final String key) {
			return getString(key, null);
		}

		public String getString(final String key, final String defVal) {
			final Object val = get(key);
			return (val == null || !(val instanceof String)) ? defVal : (String)val;
		}

		public <T> T getObject(final String key, final Class<T> type) {
			return getObject(key, type, null);
		}

		public <T> T getObject(final String key, final Class<T> type, final T defVal) {
			final Object val = get(key);
			// A value that is not an instance of type returns defVal instead of failing at the
			// cast.
			return (val == null || !type.isInstance(val)) ? defVal : (T)val;
		}

		public <T> ArrayList<T> getArrayList(final String key) {
			return getArrayList(key, null);
		}

		public <T> ArrayList<T> getArrayList(final String key, final ArrayList<T> defVal) {
			final Object val = get(key);
			// Unlike the typed getters, this checks only for null, so any non-null value is
			// returned under the cast without a type test.
			return (val != null) ? (ArrayList<T>)val : defVal;
		}

		public <T> List<T> getList(final String key) {
			return getList(key, null);
		}

		public <T> List<T> getList(final String key, final List<T> defVal) {
			final Object val = get(key);
			return (val != null) ? (List<T>)val : defVal;
		}

		// 事件分发
		public void dispatch() {
			// This check only avoids posting when nobody is bound. It is repeated in run because
			// bindings may change before the main thread runs the event.
			final ArrayList<Registration> subscribers = channels.get(this.id);
			if (subscribers == null || subscribers.size() == 0) {
				return;
			}
			// 将打包后的消息放入主线程队列
			MainThreadHandler.post(this);
		}

		// 主线程事件队列的回调
		@Override
		public void run() {
			// 将本次注册者集合生成副本
			final ArrayList<Registration> subscribers = channels.get(this.id);
			if (subscribers == null || subscribers.size() == 0) {
				return;
			}
			// Iterating a copy lets onEvent bind, unbind or release, which change the channel
			// list, without disturbing this loop.
			final ArrayList<Registration> listeners = new ArrayList<>(subscribers); // 避免动态错误
			for (Registration registration : listeners) {
				// A registration released by an earlier listener in this loop stays in the copy
				// with a null listener and is skipped.
				if (registration.listener != null) {
					registration.listener.onEvent(registration, this);
				}
			}
			// 因为事件分发可能经过延时，注册器主接已经不存在了
		}

		/**
		 * Identity equality keeps two events with the same extras distinct, rather than equal as
		 * maps.
		 */
		@Override
		public boolean equals(Object o) {
			return (o == this);
		}
	}
}
