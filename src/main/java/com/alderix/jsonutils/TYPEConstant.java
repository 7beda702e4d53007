/*
 * Gives a string id key and int codes 1 to 9 for item kinds: scene, light, group, and their
 * remove, edit and associated variants. Each code is distinct.
 */
package com.alderix.jsonutils;

public class TYPEConstant
{
	public static final String TYPE_KEY_ID="id";
	public static final int TYPE_KEY_SCENE=1;
	public static final int TYPE_KEY_LIGHT=2;
	public static final int TYPE_KEY_GROUP=3;
	public static final int TYPE_KEY_LIGHTREMOVE=4;
	public static final int TYPE_KEY_GROUPREMOVE=5;
	public static final int TYPE_KEY_GROUPEDIT =6;
	public static final int TYPE_KEY_SCENEREMOVE =7;
	public static final int TYPE_KEY_SCENEEDIT =8;
	public static final int TYPE_KEY_LIGHT_ASSOCIATED = 9;
}
