/*
 * Reads a bone's name, its parent bone name (null when absent), its integer length and its setup
 * transform. The transform is read with no parent, so its values are taken as they stand.
 */
package org.app.skeleton;

import org.json.JSONObject;

/**
 * 骨骼，包含坐标
 */
public class Bone extends JsonNode
{
	public Transform transform;
	public String parent;
	public int length;

	public static Bone fromJson(JSONObject json)
	{
		Bone bone = new Bone();
		JsonNode.readName(json, bone);

		bone.transform = Transform.fromJson(getJsonObject(json, TRANSFORM), null);
		bone.parent = getString(json, PARENT, null);
		bone.length = getInt(json, "length", 0);

		return bone;
	}
}
