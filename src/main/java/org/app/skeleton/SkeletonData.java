/*
 * Root of the parsed skeleton data: it reads the name, version, frame rate and global flag, then
 * parses every armature and indexes it by name for getArmature. getDefaultArmatureName scans the
 * armatures in file order.
 */
package org.app.skeleton;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 所有的骨骼动画数据
 */
public class SkeletonData extends JsonNode
{
	public static final String VERSION = "version";
	public static final String IS_GLOBAL = "isGlobal";
	public static final String ARMATURE = "armature";

	public String version;
	public int frameRate;
	public int isGlobal;

	private ArrayList<Armature> armatures = new ArrayList<Armature>();
	private HashMap<String, Armature> armaturesByName = new HashMap<String, Armature>();

	public static SkeletonData fromJson(JSONObject json)
	{
		SkeletonData skeletonData = new SkeletonData();
		readName(json, skeletonData);

		skeletonData.version = getString(json, VERSION, "");
		skeletonData.frameRate = getInt(json, FRAME_RATE, 24);
		skeletonData.isGlobal = getInt(json, IS_GLOBAL, 0);

		// json must not be null here, unlike with the JsonNode helpers, and each armature reads
		// its own frame rate rather than this one.
		JSONArray array = json.optJSONArray(ARMATURE);
		if (array != null)
		{
			for (int i = 0, len = array.length(); i < len; i++)
			{
				Armature armature = Armature.fromJson(array.optJSONObject(i));
				skeletonData.armatures.add(armature);
				// A repeated name replaces the earlier entry in the map, while the list keeps
				// both.
				skeletonData.armaturesByName.put(armature.name, armature);
			}
		}

		return skeletonData;
	}

	public Armature getArmature(String name)
	{
		return armaturesByName.get(name);
	}

	public String getDefaultArmatureName()
	{
		// 找到第一个含有动画的armature
		for (Armature armature : armatures)
		{
			if (armature.animations.size() > 0)
			{
				return armature.name;
			}
		}
		return "none";
	}
}
