package com.obratra.android.fragment;

import app.adapters.ActiveItemTypeAdapter;

import app.dialogs.ErrorDialog;

import app.data.ApiClient;

import callback.PermitListener;

import app.core.ActivityHelper;
import app.core.FingerprintGate;
import app.core.SessionState;

import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import androidx.activity.result.contract.ActivityResultContracts;

import com.obratra.android.R;
import com.obratra.android.io.Response.StandardResponse;
import com.obratra.android.objects.ActiveItemType;
import com.obratra.android.objects.ActiveItems;
import com.obratra.android.objects.Alert;

import java.util.Arrays;
import java.util.Comparator;

import androidx.core.content.ContextCompat;

public class PermitDisplayFragment extends Fragment implements PermitListener
{
  //Static to allow a different page to access it
  public static final int REQUEST_ACTIVATE = 2224;
  public ActiveItems activeItems = null;
  private RecyclerView permitList = null;
  private TextView noPermitMessage = null;
  //The layout shown when an account is required, kept so it can be hidden
  private ConstraintLayout accountRequiredFragmentLayout = null;
  private SwipeRefreshLayout permitListRefresh;

  ActivityResultLauncher<String> requestNotificationPermissionLauncher =
      registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
       if (granted) {
         displayPermits();
       }
      });

  private void displayPermits ()
  {
    try {
      if (ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
        requestNotificationPermissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS);
      }
    }catch (Exception e){}

    if (permitList == null) {
      return;
    }
    if (noPermitMessage != null)
      if (hasDisplay (activeItems))
        noPermitMessage.setVisibility (View.INVISIBLE);
      else
        noPermitMessage.setVisibility (View.VISIBLE);

    if (activeItems == null)
      return;
    if (activeItems.itemTypes == null)
      activeItems.itemTypes = new ActiveItemType[0];

    // sort vehicle and visitor active items by vehicle and visitor description
    Arrays.sort (activeItems.itemTypes, Comparator.comparing (activeItem -> activeItem.typeDescription));

    // sort vehicle and visitor active items by type
    Arrays.sort (activeItems.itemTypes, (a, b) -> b.activationType.compareTo (a.activationType));

    LinearLayoutManager linearLayoutManager = new LinearLayoutManager (getActivity ());
    permitList.setNestedScrollingEnabled (false);
    permitList.setHasFixedSize (false);
    permitList.setLayoutManager (linearLayoutManager);
    permitList.setItemAnimator (new DefaultItemAnimator ());
    permitList.setAdapter (new ActiveItemTypeAdapter (getActivity (), activeItems, getContext (), this));
  }

  private boolean hasDisplay (ActiveItems a)
  {
    if (a == null)
      return false;

    boolean hasPermits = (a.stayItems != null) && (a.stayItems.length != 0);
    if (a.itemTypes != null)
      for (ActiveItemType item : a.itemTypes)
        if (item.activationType.equals ("VISITOR"))
          //At least one visit, so redisplay
          return (true);
    return (hasPermits);
  }


  private void importPermits ()
  {
    ApiClient apiClient = new ApiClient ();
    apiClient.getAccountActivePermits (getActivity (), ApiClient.findContentView (getActivity ()), new ApiClient.ApiCallback ()
    {
      @Override
      public void receivedResult (String jsonResponse, ApiClient.ApiResult responseType)
      {
        StandardResponse dataResponse = StandardResponse.fromJSONString (jsonResponse);
        switch (dataResponse.result)
        {
          default:
            ActiveItems permits = null;
            try
            {
              permits = ActiveItems.fromJSONString (jsonResponse);
            }
            catch (Exception e)
            {
            }
            activeItems = permits;
            displayPermits ();
            break;
          case "AUTHENTICATION_FAILED":
            //No success, so log out
            if (FingerprintGate.lockCallback != null)
              FingerprintGate.lockCallback.logout ();
            break;
          case "ERROR":
          case "FAILED":
            Toast.makeText (getContext (), dataResponse.resultDescription, Toast.LENGTH_SHORT).show ();
            break;
        }
      }

      @Override
      public void errorHappened (String errorMessage, ApiClient.ApiResult responseType)
      {
        //No success so error
        //Erm, have a dialog
        ErrorDialog.create (getContext (), getString (R.string.fragment_permit_display_load_failed)).show ();
      }
    });
  }


  private void refreshList ()
  {
    importPermits ();
    if (permitListRefresh != null)
      permitListRefresh.setRefreshing (false);
  }


  // call superclass implementation
  // and repopulate permit list
  @Override
  public void onConfigurationChanged (Configuration newConfig)
  {
    super.onConfigurationChanged (newConfig);
    displayPermits ();
  }

  @Override
  public View onCreateView (LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState)
  {
    View fragmentView = layoutInflater.inflate (R.layout.fragment_permit_display, null);
    noPermitMessage = (TextView)fragmentView.findViewById (R.id.fragment_display_permits_no_permits);
    accountRequiredFragmentLayout = (ConstraintLayout) fragmentView.findViewById (R.id.fragment_account_required_main_id);
    if (accountRequiredFragmentLayout != null)
    {
      //The user is logged in
      if (SessionState.isLoggedIn())
      {
        if (SessionState.hasFullAccount(getContext ()))
        {
          //Set up pull to refresh
          permitListRefresh = (SwipeRefreshLayout)fragmentView.findViewById (R.id.fragment_permit_display_list_refresh);
          if (permitListRefresh != null)
          {
            ActivityHelper.setupRefreshLayout (permitListRefresh);
            //Refresh the list when pulled
            permitListRefresh.setOnRefreshListener(this::refreshList);
          }
        }
      }
      else
      {
        //The user is not logged in so tell the child frame to check and do something (which is show the register button - if appropriate)
        final FragmentManager childFragmentManager = getChildFragmentManager ();
        final AccountRequiredFragment accountRequiredFragment = (AccountRequiredFragment)childFragmentManager.findFragmentById (R.id.fragment_account_required_container);
        if (accountRequiredFragment != null)
          accountRequiredFragment.refresh ();
      }
    }

    //Set up the permit list
    permitList = (RecyclerView)fragmentView.findViewById (R.id.fragment_permit_display_list);
    //Make sure the options menu for sorting shows up
    setHasOptionsMenu (true);
    Alert.checkSystemMessages (getActivity (), getActivity ().getSupportFragmentManager ());
    return (fragmentView);
  }

  @Override
  public void onResume ()
  {
    super.onResume ();
    //If FULL account, then when resuming the active permits and visitors are refreshed
    if (SessionState.hasFullAccount (getContext ()))
    {
      refreshList ();
      //Show the permit list fragment
      if (accountRequiredFragmentLayout != null)
        accountRequiredFragmentLayout.setVisibility (View.INVISIBLE);
    }
    else
    {
      //Hide the permit list fragment
      accountRequiredFragmentLayout.setVisibility (View.VISIBLE);
      noPermitMessage.setVisibility (View.INVISIBLE);
    }
  }

  //The cards let go of their permit lists' adapters, which stops those adapters' redraw timers
  @Override
  public void onDestroyView ()
  {
    super.onDestroyView ();
    if (permitList != null)
      permitList.setAdapter (null);
  }

  @Override
  public void permitUpdated ()
  {
    refreshList ();
  }

  public enum SortOrder
  {
    VRM_ASC,
    VRM_DESC,
    EXPIRY_ASC,
    EXPIRY_DESC,
    NONE
  }
}
