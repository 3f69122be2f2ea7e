/*
 * Hosts the settings screens inside a child frame: on creation it shows the settings list, whose
 * callback is this fragment, and later choices go through setContents. List pages are swapped into
 * the child container and put on the back stack, while the default view, language and theme
 * choices open separate activities for a result. Only the default view result is handled here, by
 * saving the preference and returning to the list; the other results pass to the superclass. The
 * vehicle default and vehicle edit handlers likewise save or clear data and then return to the
 * list.
 */
package com.obratra.android.fragment;

import callback.SettingsHost;

import app.core.Prefs;

import app.data.MerchantLoader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.obratra.android.R;
import com.obratra.android.activity.DefaultThemeActivity;
import com.obratra.android.activity.ObraTraActivity;
import com.obratra.android.objects.Vehicle;

public class SettingsFragment extends Fragment implements SettingsHost
{
  private static final int REQUEST_DEFAULT_VIEW = 1918;
  private static final int REQUEST_DEFAULT_LANGUAGE = 1914;
  private static final int REQUEST_DEFAULT_THEME = 1939;

  private FrameLayout fragmentFrame = null;

  @Override
  public void onActivityResult (int requestCode, int resultCode, Intent data)
  {
    if (requestCode == REQUEST_DEFAULT_VIEW)
    {
      if (resultCode == Activity.RESULT_OK)
      {
        // The chosen view comes back as an extra under ViewListActivity.ARG_DEFAULT_VIEW and is
        // cast to Prefs.DefaultView before it is saved.
        Object result = data.getExtras ().get (ViewListActivity.ARG_DEFAULT_VIEW);
        //Call the handler method
        onDefaultViewSelected ((Prefs.DefaultView) result);
      }
    }
    else
      super.onActivityResult (requestCode, resultCode, data);
  }

  @Override
  public View onCreateView (LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState)
  {
    View fragmentView = layoutInflater.inflate (R.layout.fragment_settings, container, false);
    //Get the frame
    fragmentFrame = (FrameLayout) fragmentView.findViewById (R.id.fragment_settings_frame);
    // setContents does nothing while fragmentFrame is null, so the initial list only appears once
    // the frame has been found.
    if (fragmentFrame != null)
    {
      //Default to showing the list
      setContents (SettingsPage.SettingsList);
    }
    return (fragmentView);
  }

  public void onDefaultViewSelected (Prefs.DefaultView selection)
  {
    Prefs.setDefaultView (getActivity (), selection);
    setContents (SettingsHost.SettingsPage.SettingsList);
  }

  public void onVehicleDefaultSelected (Vehicle vehicle)
  {
    // Stores the vehicle's ID as an int preference under PREFERENCE_DEFAULT_VEHICLE, then shows
    // the list again.
    Prefs.putIntPreference (getActivity (), "PREFERENCE_DEFAULT_VEHICLE", vehicle.vehicleID);
    setContents (SettingsHost.SettingsPage.SettingsList);
  }

  public void onVehicleEdited (Vehicle vehicle)
  {
    //Reload the vehicle list
    MerchantLoader.deleteCacheFile (getActivity (), MerchantLoader.MerchantDataType.Vehicles);
    //Go back to the page
    setContents (SettingsHost.SettingsPage.SettingsList);
  }

  @Override
  public void setContents (SettingsHost.SettingsPage fragmentToDisplay)
  {
    Fragment newContainedFragment = null;
    if (fragmentFrame != null)
    {
      switch (fragmentToDisplay)
      {
        case SettingsList:
          // The new list gets this fragment as its callback, so choices made in it come back
          // through setContents and the handlers above.
          newContainedFragment = new SettingsListFragment ();
          ((SettingsListFragment) newContainedFragment).setSettingsCallback (this);
          break;
        case DefaultView:
          // Activity pages leave newContainedFragment null, so the current child page stays in
          // place while the activity is open.
          startActivityForResult (new Intent (getActivity (), ViewListActivity.class), REQUEST_DEFAULT_VIEW);
          break;
        case DefaultLanguage:
          startActivityForResult (new Intent (getActivity (), LanguageListActivity.class), REQUEST_DEFAULT_LANGUAGE);
          break;
        case DefaultTheme:
          startActivityForResult (new Intent (getActivity (), DefaultThemeActivity.class), REQUEST_DEFAULT_THEME);
          break;
      }
    }
    //If the contained fragment is blank then no page is needed; so set the content only if one has been set
     if (newContainedFragment != null)
     {
       // Besides replacing the child page, the new fragment is registered as the activity's
       // current fragment, and the back stack entry lets Back return to the previous page.
       ObraTraActivity.setCurrentFragment (newContainedFragment);
       FragmentTransaction commitFragment = getChildFragmentManager ().beginTransaction ();
       commitFragment.replace (R.id.fragment_settings_content, newContainedFragment);
       commitFragment.setTransition (FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
       commitFragment.addToBackStack ("BACK_STACK_SETTINGS");
       commitFragment.commit();
     }
  }
}
