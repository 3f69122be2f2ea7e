/*
 * Empty fragment with only a public no-argument constructor.
 */
package com.obratra.android.fragment;

import androidx.fragment.app.Fragment;

public class ThemeSettingsFragment extends Fragment {

    public ThemeSettingsFragment(){}

}
