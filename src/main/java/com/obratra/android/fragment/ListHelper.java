package com.obratra.android.fragment;

import util.ArrayHelper;

import java.util.List;

public abstract class ListHelper
{
	public static List listOf(Object oneEntry, Object twoEntry, Object threeEntry, Object fourEntry)
	{
		return ArrayHelper.toList(new Object[]{oneEntry, twoEntry, threeEntry, fourEntry});
	}
}
