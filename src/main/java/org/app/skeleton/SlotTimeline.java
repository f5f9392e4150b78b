/*
 * Reads one slot's keyframes, each holding a DisplayState with alpha and display index, together
 * with the frame's duration as a raw frame count and whether it tweens.
 */
package org.app.skeleton;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 一个slot名字对应多个动画帧
 */
public class SlotTimeline extends JsonNode
{
	public static final String ALPHA = "aM";

	public ArrayList<Frame> frames = new ArrayList<Frame>();

	public static SlotTimeline fromJson(JSONObject json, int frameRate)
	{
		SlotTimeline slotTimeline = new SlotTimeline();
		readName(json, slotTimeline);

		JSONArray array = json != null ? json.optJSONArray(FRAME) : null;
		if (array != null)
		{
			for (int i = 0, len = array.length(); i < len; i++)
			{
				JSONObject frameJson = array.optJSONObject(i);

				Frame frame = new Frame();
				frame.duration = getInt(frameJson, DURATION, 0);
				// A frame tweens only when tweenEasing is present and not -1.
				frame.tweening = getInt(frameJson, TWEEN_EASING, -1) != -1;

				DisplayState state = frame.getDisplayState();
				// Alpha is stored as a percentage, so 50 becomes 0.5 and a missing value gives 1.
				state.alpha = getInt(frameJson, ALPHA, 100) / 100F;
				state.displayIndex = getInt(frameJson, DISPLAY_INDEX, 0);

				slotTimeline.frames.add(frame);
			}
		}

		return slotTimeline;
	}
}
