package com.obratra.android.activity;

import kotlin.collections.CollectionsKt;

import java.util.List;

/**
 * Builds a list from three values.
 */
public abstract class ObjectListFactory {
    public static List listOf(Object v1, Object v2, Object v3) {
        return CollectionsKt.listOf(new Object[]{v1, v2, v3});
    }
}
