/*
 * Collects the JSON key strings used to store devices, groups and scenes: identity and rename
 * state, supported model halves, UUID hash and memberships, scene colour and power fields, and
 * dynamic-scene keys. GroupDevice.toJson writes its entries with the id, name, rename-state and
 * is_group keys.
 */
package com.alderix.jsonutils;

public class JSONConstant
{
	//json file constant
	public static final String JSON_KEY_ID ="id";
	public static final String JSON_KEY_NAME ="name";
	/**
	 * The device rename flag is stored under "device_rename", while the scene rename flag at
	 * JSON_SCENE_NAME_STATE uses the different key "rename".
	 */
	public static final String JSON_KEY_NAME_STATE ="device_rename";
	public static final String JSON_KEY_IS_GROUP ="is_group";
	public static final String JSON_KEY_MODEL_SUPPORT_LOW ="model_low";
	public static final String JSON_KEY_MODEL_SUPPORT_HIGH ="model_high";
	
	public static final String JSON_KEY_UUID_HASH ="uuid_hash";
	public static final String JSON_KEY_GROUP_MEMBERSHIP ="group_membership";
	public static final String JSON_KEY_SCENE_MEMBERSHIP ="scene_membership";
	
	/**
	 * Scene ids go under "sceneId", which is a separate key from the plain "id" that JSON_KEY_ID
	 * uses for devices.
	 */
	public static final String JSON_SCENE_KEY ="sceneId";
	public static final String JSON_SCENE_POWERSTATE ="power_state";
	public static final String JSON_SCENE_HUE_ANGLE ="hue_angle";
	public static final String JSON_SCENE_KELVIN ="kelvin";
	public static final String JSON_SCENE_IMAGEURI ="image_Uri";
	public static final String JSON_SCENE_LIST ="list";
	public static final String JSON_SCENE_NAME ="scene_name";
	public static final String JSON_SCENE_NAME_STATE ="rename";
	public static final String JSON_SCENE_RGBL ="rgbl";
	public static final String JSON_SCENE_TYPE ="origin_type";
	
	
	
	public static final String JSON_SCENE_SELECTED ="select_scene";
	public static final String JSON_SCENE_TAG ="selected_tag";
	public static final String JSON_DYNAMIC_KEY ="dynamic_key";
	public static final String JSON_DYNAMIC_SCENE ="dynamic_scene";
	public static final String JSON_DYNAMIC_SCENEKEY ="dynamic_scenekey";
	/**
	 * The key text is stored exactly as written. Writers and readers must both use this constant,
	 * or saved data will not match.
	 */
	public static final String JSON_DYNAMIC_SECOND ="dynamic_sceond";
	public static final String JSON_SCENE_WHEEL_INTERVAL="wheel_interval";
}
