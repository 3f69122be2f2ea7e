/*
 * Inflates the service updates layout and returns it as the fragment's view, with no listeners,
 * data loading or state of its own.
 */
package com.obratra.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.obratra.android.R;

public class ServiceUpdatesFragment extends Fragment
{
	@Override
	public View onCreateView (LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState)
	{
		View fragmentView = layoutInflater.inflate (R.layout.fragment_service_updates, null);
		return (fragmentView);
	}
}
