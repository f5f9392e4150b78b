/*
 * Reads a named skin and the slot entries listed under its "slot" key, and a null object yields an
 * unnamed skin with no slots.
 */
package org.app.skeleton;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Skin extends JsonNode
{
	/**
	 * Same key as JsonNode.SLOT, which this field hides.
	 */
	public static final String SLOT = "slot";
	public ArrayList<SkinSlot> slots = new ArrayList<SkinSlot>();

	public static Skin fromJson(JSONObject json)
	{
		Skin skin = new Skin();
		readName(json, skin);

		JSONArray array = json != null ? json.optJSONArray(SLOT) : null;
		if (array != null)
		{
			for (int i = 0, len = array.length(); i < len; i++)
			{
				JSONObject object = array.optJSONObject(i);
				skin.slots.add(SkinSlot.fromJson(object));
			}
		}

		return skin;
	}
}
