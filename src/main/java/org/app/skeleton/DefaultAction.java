/*
 * Holds the frame label given by a JSON "gotoAndPlay" entry, or null when the key or the object is
 * missing.
 */
package org.app.skeleton;

import org.json.JSONObject;

/**
 * 默认动作
 */
public class DefaultAction
{
	public static final String GOTO_AND_PLAY = "gotoAndPlay";

	public String frameLabel;

	public static DefaultAction fromJson(JSONObject json)
	{
		DefaultAction defaultAction = new DefaultAction();
		defaultAction.frameLabel = JsonNode.getString(json, GOTO_AND_PLAY, null);

		return defaultAction;
	}
}
