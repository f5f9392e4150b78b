/*
 * Builds one animation of an armature from JSON: its play count, its total duration in seconds,
 * one slot timeline and one bone timeline per array entry, and a list of event frames. Frame
 * counts read from JSON are turned into seconds by multiplying them by 1/frameRate. The bone setup
 * transforms are passed on to each bone timeline.
 */
package org.app.skeleton;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 一个armature的动作
 */
public class Animation2 extends JsonNode
{
	public static final String PLAY_TIMES = "playTimes";
	public static final String EVENT = "event";

	public static class EmptyMarker
	{
	}

	/**
	 * 动画帧
	 */
	public static class EventFrame
	{
		public boolean tweening;
		public float duration;

		public String event;
	}

	public int playTimes;
	public float duration;

	public ArrayList<SlotTimeline> slotTimelines = new ArrayList<SlotTimeline>();
	public ArrayList<BoneTimeline> boneTimelines = new ArrayList<BoneTimeline>();
	public ArrayList<EventFrame> events = new ArrayList<EventFrame>();


	public EmptyMarker armature;

	public static Animation2 fromJson(JSONObject json, Map<String, Transform> boneTransforms, int frameRate)
	{
		Animation2 animation = new Animation2();
		readName(json, animation);

		animation.playTimes = getInt(json, PLAY_TIMES, 0);
		// One frame in seconds, so at 24 frames per second a duration of 48 becomes 2.0.
		final float SECOND = 1F/ frameRate;

		animation.duration = getInt(json, DURATION, 0) * SECOND;

		JSONArray array;

		// slotTimelines
		array = json.optJSONArray(SLOT);
		if (array != null)
			for (int i = 0, len = array.length(); i < len; i++)
			{
				animation.slotTimelines.add(SlotTimeline.fromJson(array.optJSONObject(i), frameRate));
			}

		// boneTimelines
		array = json.optJSONArray(BONE);
		if (array != null)
			for (int i = 0, len = array.length(); i < len; i++)
			{
				animation.boneTimelines.add(BoneTimeline.fromJson(array.optJSONObject(i), boneTransforms, frameRate));
			}

		// events
		array = json.optJSONArray(FRAME);
		if (array != null)
		{
			int len = array.length();
			float time = 0;
			boolean isTween = false;
			float totalDuration = 0;

			// Each event frame takes the duration and tween flag read from the previous JSON
			// entry, so the first one gets 0 and false. With entry durations 12 and 12 at 24 fps
			// and an animation of 48 frames, the entries get 0 and 0.5 seconds and totalDuration
			// ends at 0.5. A padding frame of 1.5 seconds is then appended.
			for (int i = 0; i < len; i++)
			{
				JSONObject e = array.optJSONObject(i);

				EventFrame ef = new EventFrame();
				ef.tweening = isTween;
				ef.event = getString(e, EVENT, null);
				ef.duration = time;
				totalDuration += time;
				time = getInt(e, DURATION, 0) * SECOND;
				isTween = getInt(e, TWEEN_EASING, -1) != -1;
				animation.events.add(ef);
			}

			if (animation.events.size() > 0 && totalDuration < animation.duration)
			{
				EventFrame e = new EventFrame();
				e.tweening = false;
				e.event = null;
				e.duration = animation.duration - totalDuration;

				animation.events.add(e);
			}
		}

		return animation;
	}

}
