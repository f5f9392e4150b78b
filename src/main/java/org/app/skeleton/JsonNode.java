/*
 * Base for parsed nodes, giving them a name field, shared JSON key names and static lookup
 * helpers. When the JSON object itself is null, each helper returns the given default, or null for
 * objects. Otherwise it defers to the matching org.json opt method, which also falls back to the
 * default for a missing key.
 */
package org.app.skeleton;

import org.json.JSONObject;

public class JsonNode
{
	public static final String NAME = "name";
	public static final String TRANSFORM = "transform";
	public static final String FRAME = "frame";
	public static final String DURATION = "duration";
	public static final String TWEEN_EASING = "tweenEasing";
	public static final String PARENT = "parent";
	public static final String DISPLAY_INDEX = "displayIndex";
	public static final String TYPE = "type";
	public static final String SLOT = "slot";
	public static final String BONE = "bone";
	public static final String FRAME_RATE = "frameRate";

	public String name;

	public static int getInt(JSONObject json, String key, int defaultValue)
	{
		return json != null ? json.optInt(key, defaultValue) : defaultValue;
	}

	public static float getFloat(JSONObject json, String key, float defaultValue)
	{
		// The double is narrowed to float, so any precision beyond float is lost.
		return json != null ? (float) json.optDouble(key, defaultValue) : defaultValue;
	}

	public static double getDouble(JSONObject json, String key, double defaultValue)
	{
		return json != null ? json.optDouble(key, defaultValue) : defaultValue;
	}

	public static String getString(JSONObject json, String key, String defaultValue)
	{
		return json != null ? json.optString(key, defaultValue) : defaultValue;
	}

	public static JSONObject getJsonObject(JSONObject json, String key)
	{
		return json != null ? json.optJSONObject(key) : null;
	}

	public static void readName(JSONObject json, JsonNode node)
	{
		node.name = getString(json, NAME, "");
	}
}
