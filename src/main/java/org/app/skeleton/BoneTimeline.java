/*
 * Reads the keyframes of one bone's timeline, turning each frame's transform into an absolute one
 * by combining it with the bone's setup transform taken from the map.
 */
package org.app.skeleton;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 一个骨骼名字对应多个动画帧
 */
public class BoneTimeline extends JsonNode
{
	public ArrayList<Frame> frames = new ArrayList<Frame>();

	public static BoneTimeline fromJson(JSONObject json, Map<String, Transform> boneTransforms, int frameRate)
	{
		BoneTimeline boneTimeline = new BoneTimeline();
		readName(json, boneTimeline);

		JSONArray array = json != null ? json.optJSONArray(FRAME) : null;
		if (array != null && array.length() > 0)
		{
			// 基准状态，将boneTransform作为parent传入是不是有问题？
			Transform boneTransform = boneTransforms.get(boneTimeline.name);

			for (int i = 0, len = array.length(); i < len; i++)
			{
				JSONObject frameJson = array.optJSONObject(i);
				Frame frame = new Frame();
				frame.setTransform(Transform.fromJson(getJsonObject(frameJson, TRANSFORM),
						boneTransform));
				// Kept as a raw frame count and not converted to seconds.
				frame.duration = getInt(frameJson, DURATION, 0);
				frame.tweening = getInt(frameJson, TWEEN_EASING, -1) != -1;
				boneTimeline.frames.add(frame);
			}
		}

		return boneTimeline;
	}
}
