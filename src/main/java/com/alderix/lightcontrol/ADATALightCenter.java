/*
 * Single access point that returns the shared ADATACSRMeshLightController singleton typed as its
 * interface.
 */
package com.alderix.lightcontrol;

public class ADATALightCenter
{
	public static ADATALightController getLightController()
	{
		return ADATACSRMeshLightController.getController();
	}
}
