/*
 * Orders authorities by authority name using Kotlin's null-tolerant compareValues, which places a
 * null name before any non-null name.
 */
package com.obratra.android.activity;

import com.obratra.android.objects.ActivatableAuthority;

import java.util.Comparator;

public final class AuthorityNameComparator implements Comparator<ActivatableAuthority> {
    @Override
    public final int compare(ActivatableAuthority a, ActivatableAuthority b) {
        return kotlin.comparisons.ComparisonsKt.compareValues(a.getAuthorityName(), b.getAuthorityName());
    }
}
