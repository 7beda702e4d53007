/*
 * String keys for colour-picker data: three picker kinds (light, group, scene), plus the keys for
 * the selected key and the selected device item.
 */
package com.alderix.jsonutils;

public class ColorPickerConstant
{
	//json file constant
	public static final String TYPE_COLORKEY_LIGHT ="picker_light";
	public static final String TYPE_COLORKEY_GROUP ="picker_group";
	public static final String TYPE_COLORKEY_SCENE ="picker_scene";
	
	public static final String TYPE_COLORKEY_ID ="select_key";
	public static final String TYPE_COLORKEY_DEVICEID ="select_device_item";
	
}
