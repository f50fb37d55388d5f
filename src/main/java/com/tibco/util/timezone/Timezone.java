package com.tibco.util.timezone;

import java.util.TimeZone;

public class Timezone
{
	// The list of supported time zones. The list is presented in numerically
	// increasing order of GMT offset.
	
	static String[] m_availableTimezone = {
		"MIT",
		"HST",
		"AST",
		"PST",
		"PNT",
		"CST",
		"EST",
		"PRT",
		"CNT",
		"BET",
		"Atlantic/South_Georgia",
		"Atlantic/Azores",
		"GMT",
		"ECT",
		"ART",
		"EAT",
		"Asia/Tehran",
		"NET",
		"Asia/Kabul",
		"PLT",
		"IST",
		"BST",
		"VST",
		"CTT",
		"JST",
		"Australia/Darwin",
		"AET",
		"SST",
		"NST",
		};

	/* methods */

	public static String[] getTimeZoneIdList()
	{
		// The shared array itself is returned, so writes by a caller change the list used here.
		return m_availableTimezone;
	}
	
	// Returns the first listed time zone whose raw offset matches the default
	// time zone's, or null if none matches.
	public static String getSystemTimezoneId()
	{
		String sysTimezoneId = null;
		String[] timeZoneIdList = getTimeZoneIdList();
		// Raw offsets leave out daylight saving, so zones are matched on standard offset alone,
		// and the first listed match wins.
		int rawOffset = TimeZone.getDefault().getRawOffset(); 
		for(int i = 0; i < timeZoneIdList.length; i++ )
		{
			int rawOffset2 = TimeZone.getTimeZone(timeZoneIdList[i]).getRawOffset(); 
			if( rawOffset2 == rawOffset )
			{
				sysTimezoneId = timeZoneIdList[i];
				break;
			}
		}
		return sysTimezoneId;
	}

	public static boolean getEnableDST()
	{
		// True if the default zone observes daylight saving at all, not whether it is in effect
		// now.
		return TimeZone.getDefault().useDaylightTime();
	}
}
