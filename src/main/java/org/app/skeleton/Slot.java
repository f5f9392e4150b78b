/*
 * Reads a slot's name, its parent bone name (empty when absent), its draw order from "z" and its
 * starting display index, with the last two defaulting to 0.
 */
package org.app.skeleton;

import org.json.JSONObject;

/**
 * 插槽，包含Z坐标
 */
public class Slot extends JsonNode
{
	public static final String Z = "z";

	public String parent;
	public int zOrder;
	public int displayIndex;

	public static Slot fromJson(JSONObject json)
	{
		Slot slot = new Slot();
		readName(json, slot);

		slot.parent = getString(json, PARENT, "");
		slot.zOrder = getInt(json, Z, 0);
		slot.displayIndex = getInt(json, DISPLAY_INDEX, 0);

		return slot;
	}
}
