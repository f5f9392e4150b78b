/*
 * Holds a slot's alpha and display index at one moment, and blends two such states for the times
 * in between.
 */
package org.app.skeleton;

/**
 * 用来记录slot的状态
 */
public class DisplayState
{
	public float alpha = 1;
	public int displayIndex = -1;

	public DisplayState()
	{
	}

	public void copyFrom(DisplayState src)
	{
		alpha = src.alpha;
		displayIndex = src.displayIndex;
	}

	/**
	 * 插值, alpha先用插值， displayIndex不用插值
	 * 
	 * @param src1
	 *            状态1
	 * @param src2
	 *            状态2
	 * @param rate
	 *            插值
	 */
	public void interpolate(DisplayState src1, DisplayState src2, float rate)
	{
		if (rate == 0)
		{
			copyFrom(src1);
		}
		else if (rate == 1)
		{
			copyFrom(src2);
		}
		else
		{
			// Alpha is blended linearly while the index stays at src1's, so alpha 1 and 0 at rate
			// 0.25 give 0.75.
			alpha = src1.alpha * (1 - rate) + src2.alpha * rate;
			displayIndex = src1.displayIndex;
		}
	}

	public boolean isEqualTo(DisplayState state)
	{
		return alpha == state.alpha && displayIndex == state.displayIndex;
	}
}
