/*
 * Reads one skin slot and parses each entry of its "display" array into a Display2, in array
 * order.
 */
package org.app.skeleton;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SkinSlot extends JsonNode
{
	public static final String DISPLAY = "display";
	public ArrayList<Display2> displays = new ArrayList<Display2>();

	public static SkinSlot fromJson(JSONObject json)
	{
		SkinSlot skinSlot = new SkinSlot();
		readName(json, skinSlot);

		JSONArray array = json == null ? null : json.optJSONArray(DISPLAY);
		// A null object or a missing array gives a length of 0, which leaves displays empty.
		for (int i = 0, len = array == null ? 0 : array.length(); i < len; i++)
		{
			JSONObject x = array.optJSONObject(i);
			skinSlot.displays.add(Display2.fromJson(x));
		}

		return skinSlot;
	}
}
