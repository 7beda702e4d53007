package com.alderix.group;

public class Utils
{
	public static String hexString(byte[] array) 
	{
		// A null array gives the text "null"; an empty array gives "".
		String hexString = "null";
		
		if (array == null)
			return hexString;
		else
			hexString = "";
				
		for (byte b : array)
		{
		    // Two lowercase hex digits per byte, e.g. {0x0A, -1} gives "0aff".
		    hexString = hexString + String.format("%02x", b);
		}
		
		return hexString;
	}

}
