/*
 * Holds a 2D position, scale and skew, read from JSON either on its own or relative to a parent
 * transform, and supports copying, blending and exact comparison.
 */
package org.app.skeleton;

import org.json.JSONObject;

/**
 * 变换对象
 */
public class Transform
{
	public static final String X  = "x";
	public static final String Y = "y";
	public static final String SCALE_X = "scX";
	public static final String SCALE_Y = "scY";
	public static final String SKEW_X = "skX";
	public static final String SKEW_Y = "skY";

	public float x = 0;
	public float y = 0;

	public float scaleX = 1;
	public float scaleY = 1;

	public float skewX = 0;
	public float skewY = 0;

	public Transform()
	{
	}

	/**
	 * A null json yields the identity, with position and skew 0 and scale 1.
	 */
	public static Transform fromJson(JSONObject json, Transform parent)
	{
		Transform transform = new Transform();

		transform.x = JsonNode.getFloat(json, X, 0);
		transform.y = JsonNode.getFloat(json, Y, 0);

		transform.scaleX = JsonNode.getFloat(json, SCALE_X, 1);
		transform.scaleY = JsonNode.getFloat(json, SCALE_Y, 1);

		transform.skewX = JsonNode.getFloat(json, SKEW_X, 0);
		transform.skewY = JsonNode.getFloat(json, SKEW_Y, 0);

		// Position and skew are added to the parent's and scale is multiplied, and the offset is
		// not rotated or scaled. Parent x 10 with scaleX 2 and child x 3 with scaleX 0.5 give x 13
		// and scaleX 1.
		if (parent != null)
		{
			transform.x += parent.x;
			transform.y += parent.y;

			transform.skewX += parent.skewX;
			transform.skewY += parent.skewY;

			transform.scaleX *= parent.scaleX;
			transform.scaleY *= parent.scaleY;
		}

		return transform;
	}
	
	public void copyFrom(Transform src)
	{
		x = src.x;
		y = src.y;
		scaleX = src.scaleX;
		scaleY = src.scaleY;
		skewX = src.skewX;
		skewY = src.skewY;
	}

	/**
	 * 插值动作
	 * @param src1
	 *            状态1
	 * @param src2
	 *            状态2
	 * @param rate
	 *            插值
	 */
	public void interpolate(Transform src1, Transform src2, float rate)
	{
		// Rates of exactly 0 or 1 copy an endpoint unchanged, so no rounding from the blend creeps
		// in.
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
			float lerp = 1 - rate;
			// lerp is the weight of src1, so x going from 0 to 8 at rate 0.25 gives 2.
			this.x = src1.x * lerp + src2.x * rate;
			this.y = src1.y * lerp + src2.y * rate;
			this.scaleX = src1.scaleX * lerp + src2.scaleX * rate;
			this.scaleY = src1.scaleY * lerp + src2.scaleY * rate;
			this.skewX = src1.skewX * lerp + src2.skewX * rate;
			this.skewY = src1.skewY * lerp + src2.skewY * rate;
		}
	}
	
	public boolean isEqualTo(Transform src)
	{
		return x == src.x && y == src.y && 
		scaleX == src.scaleX && scaleY == src.scaleY &&
		skewX == src.skewX && skewY == src.skewY;
	}
}
