/*
 * Holds string tags that name screens (light and scene control, scheduling, settings, colour
 * wheels, edit and remove views, operator manuals) and int codes for which operation manual
 * applies. The tags are plain phrases with spaces and mixed case, and all of them are distinct.
 */
package com.alderix.jsonutils;

public class FragmentConstant
{
	/**
	 * Each tag must stay unique, because a repeated phrase would make two screens compare equal
	 * wherever these values are matched.
	 */
	public static final String TYPE_FRAGMENT_LIGHT ="light control";
	public static final String TYPE_FRAGMENT_SCENE ="scene control";
	public static final String TYPE_FRAGMENT_ALARM ="scheduling";
	public static final String TYPE_FRAGMENT_SETTING="setting list";
	public static final String TYPE_FRAGMENT_LIGHTCOLOR ="light color wheel";
	public static final String TYPE_FRAGMENT_SCENECOLOR ="scene color wheel";
	public static final String TYPE_FRAGMENT_DYNAMICSCENE ="dynamic scene";
	public static final String TYPE_FRAGMENT_LIGHT_ASSOCIATED ="light associated";
	public static final String TYPE_FRAGMENT_ALARMDETAILS ="schedule details";
	public static final String TYPE_FRAGMENT_ALARMREMOVE ="schedule remove";
	public static final String TYPE_FRAGMENT_SINGLELIGHTEDIT ="single light edit";
	public static final String TYPE_FRAGMENT_GROUPLIGHTEDIT ="group light edit";
	public static final String TYPE_FRAGMENT_SCENEEDIT ="scene edit";
	public static final String TYPE_FRAGMENT_SINGLELIGHTREMOVE ="single light remove";
	public static final String TYPE_FRAGMENT_GROUPLIGHTREMOVE ="group light remove";
	public static final String TYPE_FRAGMENT_SCENEREMOVE ="scene remove"; 
	public static final String TYPE_LIGHT_MANUAL = "light Operator Manual";
	public static final String TYPE_SECURITY_MANUAL = "security Operator Manual";
	public static final String TYPE_RESET_MANUAL = "reset device Operator Manual";
	
	/**
	 * The manual codes run from 1 to 6 with no gaps, split into two blocks around OPERATION_TYPE.
	 * A new manual needs a value outside 1 to 6.
	 */
	public static final int OPERATION_MANUAL_LIGHT = 1;
	public static final int OPERATION_MANUAL_SCENE = 2;
	public static final int OPERATION_MANUAL_SCHEDULE = 3;
	
	/**
	 * This constant is a String key, unlike the int codes around it, so it is not one of the
	 * manual codes.
	 */
	public static final String OPERATION_TYPE = "operation_type";
	
	public static final int OPERATION_MANUAL_SECURITY =4;
	public static final int OPERATION_MANUAL_SECURITY_WITH_LIGHT = 5;
	public static final int OPERATION_MANUAL_RESET =6;
}
