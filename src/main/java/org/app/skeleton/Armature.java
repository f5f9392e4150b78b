/*
 * Parses one armature from JSON into bones, skins, slots, animations, default actions and an
 * optional bounding box read from "aabb". Bones are read first so that their setup transforms,
 * collected by name, can be passed to every animation, which resolves its bone timelines against
 * them. The armature's frame rate, 24 when absent, is also passed down so animations can convert
 * frame counts.
 */
package org.app.skeleton;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Armature extends JsonNode
{
	public static final String SKIN = "skin";
	public static final String ANIMATION = "animation";
	public static final String DEFAULT_ACTIONS = "theDefaultActions";

	public String type;
	public int frameRate;

	public Placeholder boundingBox;
	public float boxWidth, boxHeight;
	public float boxX, boxY;

	public ArrayList<Bone> bones = new ArrayList<Bone>();
	public ArrayList<Skin> skins = new ArrayList<Skin>();
	public ArrayList<Slot> slots = new ArrayList<Slot>();
	public ArrayList<Animation2> animations = new ArrayList<Animation2>();
	public ArrayList<DefaultAction> defaultActions = new ArrayList<DefaultAction>();

	public static Armature fromJson(JSONObject json)
	{
		Armature armature = new Armature();

		// The name is set directly here rather than through readName, with the same empty default.
		armature.name = getString(json, NAME, "");
		armature.type = getString(json, TYPE, "");
		armature.frameRate = getInt(json, FRAME_RATE, 24);

		// 骨骼的初始状态
		HashMap<String, Transform> boneTransforms = new HashMap<String, Transform>();

		JSONArray array;

		// 读取骨骼
		array = json.optJSONArray(BONE);
		if (array != null)
			for (int i = 0, len = array.length(); i < len; i++)
			{
				Bone bone = Bone.fromJson(array.optJSONObject(i));
				boneTransforms.put(bone.name, bone.transform);
				armature.bones.add(bone);
			}

		// 读取皮肤
		array = json.optJSONArray(SKIN);
		if (array != null)
			for (int i = 0, len = array.length(); i < len; i++)
			{
				armature.skins.add(Skin.fromJson(array.optJSONObject(i)));
			}

		// 读取插槽
		array = json.optJSONArray(SLOT);
		if (array != null)
			for (int i = 0, len = array.length(); i < len; i++)
			{
				armature.slots.add(Slot.fromJson(array.optJSONObject(i)));
			}

		// 读取动画
		array = json.optJSONArray(ANIMATION);
		if (array != null)
			for (int i = 0, len = array.length(); i < len; i++)
			{
				armature.animations.add(Animation2.fromJson(array.optJSONObject(i), boneTransforms, armature.frameRate));
			}

		// 读取默认动作
		array = json.optJSONArray(DEFAULT_ACTIONS);
		if (array != null)
			for (int i = 0, len = array.length(); i < len; i++)
			{
				armature.defaultActions.add(DefaultAction.fromJson(array.optJSONObject(i)));
			}

		// 读取盒子
		JSONObject x = getJsonObject(json, "aabb");
		if (x != null)
		{
			armature.boxX = getFloat(x, "x", -1);
			armature.boxY = getFloat(x, "y", -1);
			armature.boxWidth = getFloat(x, "width", -1);
			armature.boxHeight = getFloat(x, "height", -1);

			if (armature.boxWidth > 0)
			{
				float height = armature.boxHeight;
			}
		}

		return armature;
	}
}
