package com.obratra.android.fragment;

import kotlin.collections.CollectionsKt;

import java.util.List;

public abstract class ListHelper2 {

    public static List toList(Object obj, Object obj2) {
        return CollectionsKt.listOf(new Object[]{obj, obj2});
    }

}
