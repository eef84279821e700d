/*
 * Orders Intents by their "AppName" string extra using String.compareTo, so sorting is
 * lexicographic and case-sensitive.
 */
package com.cydara.mmi.launchapp;

import android.content.Intent;

import java.util.Comparator;

class AppNameComparator implements Comparator<Intent>
{
	private MinoVel component;

	AppNameComparator(MinoVel component)
	{
		this.component = component;
	}

	@Override
	public int compare(Intent a, Intent b)
	{
		return a.getStringExtra("AppName").compareTo(b.getStringExtra("AppName"));
	}
}
