/*
 * Static helpers that build lists from Java through the Kotlin standard library: four objects
 * through ArraysKt.toList, two objects through CollectionsKt.listOf.
 */
package com.obratra.android.fragment;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;

import java.util.List;

public abstract class ListHelper
{
	public static List listOf(Object oneEntry, Object twoEntry, Object threeEntry, Object fourEntry)
	{
		return ArraysKt.toList(new Object[]{oneEntry, twoEntry, threeEntry, fourEntry});
	}

	public static List toList(Object oneEntry, Object twoEntry)
	{
		return CollectionsKt.listOf(new Object[]{oneEntry, twoEntry});
	}
}
