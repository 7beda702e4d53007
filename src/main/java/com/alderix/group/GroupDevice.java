/*
 * Represents a light group as a Device. Its JSON form adds the id, the name, the rename state and
 * an is_group flag set to true. The copy constructor and the id/name constructor only delegate to
 * Device.
 */
package com.alderix.group;

import static com.alderix.jsonutils.JSONConstant.JSON_KEY_ID;
import static com.alderix.jsonutils.JSONConstant.JSON_KEY_IS_GROUP;
import static com.alderix.jsonutils.JSONConstant.JSON_KEY_NAME;
import static com.alderix.jsonutils.JSONConstant.JSON_KEY_NAME_STATE;

import com.alderix.device.Device;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupDevice extends Device
{
	
	public GroupDevice(GroupDevice device)
	{
		super(device);
	}

	public GroupDevice(int id,String name)
	{
		super(id,name);
	}
	@Override
	public JSONObject toJson()
	{
		
		JSONObject json = super.toJson();
		try
		{
			json.put(JSON_KEY_ID, getDeviceId());
			json.put(JSON_KEY_NAME, getName());
			json.put(JSON_KEY_NAME_STATE, getNameState());
			json.put(JSON_KEY_IS_GROUP, true);
		}
		catch (JSONException e)
		{
			// Any JSONException from put discards the partly built object, so callers of toJson
			// must handle a null return.
			json = null;
		}
		return json;
	}

}
