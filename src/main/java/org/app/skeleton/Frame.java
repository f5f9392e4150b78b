/*
 * One keyframe whose value is either a Transform or a DisplayState, and each getter creates the
 * matching object lazily while value is empty.
 */
package org.app.skeleton;

public class Frame
{
	/**
	 * 表示是否tweening
	 */
	public boolean tweening = false;

	/**
	 * 持续时间，整数
	 */
	public int duration = 0;

	/**
	 * 可能是Transform，DisplayState等等
	 */
	public Object value = null;

	public Transform getTransform()
	{
		if (value == null)
			value = new Transform();

		// Throws ClassCastException if value already holds a DisplayState.
		return (Transform) value;
	}

	public void setTransform(Transform transform)
	{
		this.value = transform;
	}

	public DisplayState getDisplayState()
	{
		if (value == null)
			value = new DisplayState();

		return (DisplayState) value;
	}
}
