package com.obratra.android.fragment;

import helpers.Lists;

import java.util.List;

public abstract class ListHelper2 {

    public static List toList(Object obj, Object obj2) {
        return Lists.listOf(new Object[]{obj, obj2});
    }

}
