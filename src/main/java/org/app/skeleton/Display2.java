/*
 * Reads one display entry of a skin slot: its name, its kind, its image path and a transform read
 * without a parent.
 */
package org.app.skeleton;

import org.json.JSONObject;

public class Display2 extends JsonNode
{
	public static final int TYPE_IMAGE = 0;
	public static final int TYPE_ARMATURE = 1;
	public static final int TYPE_MESH = 2;
	public static final String[] TYPE_NAMES = new String[]{"image", "armature", "mesh"};

	public int type = TYPE_IMAGE;
	public String path;
	public Transform transform;

	public static Display2 fromJson(JSONObject json)
	{
		Display2 display = new Display2();
		readName(json, display);

		String typeString = getString(json, TYPE, TYPE_NAMES[0]);

		// The index of the matching name becomes the type, so "armature" gives TYPE_ARMATURE, and
		// an unknown name leaves TYPE_IMAGE.
		for (int i = 0; i < TYPE_NAMES.length; i++)
			if (TYPE_NAMES[i].equals(typeString))
			{
				display.type = i;
				break;
			}

		display.transform = Transform.fromJson(getJsonObject(json, TRANSFORM), null);
		display.path = getString(json, "path", null);

		return display;
	}
}
