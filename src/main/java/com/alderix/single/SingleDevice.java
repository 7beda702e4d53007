package com.alderix.single;

import static com.alderix.jsonutils.JSONConstant.JSON_KEY_GROUP_MEMBERSHIP;
import static com.alderix.jsonutils.JSONConstant.JSON_KEY_ID;
import static com.alderix.jsonutils.JSONConstant.JSON_KEY_IS_GROUP;
import static com.alderix.jsonutils.JSONConstant.JSON_KEY_MODEL_SUPPORT_HIGH;
import static com.alderix.jsonutils.JSONConstant.JSON_KEY_MODEL_SUPPORT_LOW;
import static com.alderix.jsonutils.JSONConstant.JSON_KEY_NAME;
import static com.alderix.jsonutils.JSONConstant.JSON_KEY_NAME_STATE;
import static com.alderix.jsonutils.JSONConstant.JSON_KEY_UUID_HASH;

import com.alderix.device.Device;
import com.alderix.device.LightState;
import com.alderix.device.PowState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One mesh bulb: its 31-bit UUID hash, the two words of its supported-model bitmap and its group
 * slots, where 0 marks an empty slot. Every light carries a LightState and a PowState.
 */
public class SingleDevice extends Device
{
	private int mUuidHash;
	private long mModelLow;
	private long mModelHigh;
	private int[] mGroupSlots = new int[0];

	public SingleDevice(int deviceId, String name, int uuidHash, long modelLow, long modelHigh)
	{
		super(deviceId, name);
		mUuidHash = uuidHash;
		mModelLow = modelLow;
		mModelHigh = modelHigh;
		setState(new LightState());
		setState(new PowState());
	}

	public SingleDevice(SingleDevice other)
	{
		super(other);
		mUuidHash = other.mUuidHash;
		mModelLow = other.mModelLow;
		mModelHigh = other.mModelHigh;
		mGroupSlots = other.mGroupSlots.clone();
	}

	public int getUuidHash()
	{
		return mUuidHash;
	}

	public long getModelSupportBitmapLow()
	{
		return mModelLow;
	}

	public long getModelSupportBitmapHigh()
	{
		return mModelHigh;
	}

	/**
	 * Resizes the slot table; slots that remain keep their group id, new ones are empty.
	 */
	public void setNumGroupIndices(int count)
	{
		mGroupSlots = Arrays.copyOf(mGroupSlots, count);
	}

	public void setGroupId(int index, int groupId)
	{
		mGroupSlots[index] = groupId;
	}

	/**
	 * The assigned group ids in slot order, as a new list the caller may change.
	 */
	public List<Integer> getGroupMembership()
	{
		List<Integer> ids = new ArrayList<Integer>();
		for (int groupId : mGroupSlots)
		{
			if (groupId != 0)
				ids.add(groupId);
		}
		return ids;
	}

	/**
	 * Puts the ids into the first slots and empties the rest; the table grows if the ids do not
	 * fit.
	 */
	public void setGroupIds(List<Integer> ids)
	{
		mGroupSlots = new int[Math.max(mGroupSlots.length, ids.size())];
		for (int i = 0; i < ids.size(); i++)
		{
			mGroupSlots[i] = ids.get(i);
		}
	}

	/**
	 * Writes everything Device.fromJson reads back; group_membership holds the whole slot table.
	 */
	@Override
	public JSONObject toJson()
	{
		JSONObject json = super.toJson();
		try
		{
			JSONArray groups = new JSONArray();
			for (int groupId : mGroupSlots)
			{
				groups.put(groupId);
			}
			json.put(JSON_KEY_ID, getDeviceId());
			json.put(JSON_KEY_NAME, getName());
			json.put(JSON_KEY_NAME_STATE, getNameState());
			json.put(JSON_KEY_IS_GROUP, false);
			json.put(JSON_KEY_UUID_HASH, mUuidHash);
			json.put(JSON_KEY_MODEL_SUPPORT_LOW, mModelLow);
			json.put(JSON_KEY_MODEL_SUPPORT_HIGH, mModelHigh);
			json.put(JSON_KEY_GROUP_MEMBERSHIP, groups);
		}
		catch (JSONException e)
		{
			// As in GroupDevice: null rather than a partial object.
			json = null;
		}
		return json;
	}

}
