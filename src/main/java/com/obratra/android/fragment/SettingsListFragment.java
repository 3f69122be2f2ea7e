/*
 * Builds the settings screen from one inflated layout. Each setting section is a vertical
 * RecyclerView, and a matching private setup method gives it its adapter. onCreateView looks up
 * every list, wires it, then hides sections according to the Android version or the login state.
 * Every adapter receives settingsCallback when it is built, so setSettingsCallback must run before
 * the view is created or the adapters get null. The notification button leaves the app for the
 * system's per-app notification screen.
 */
package com.obratra.android.fragment;

import app.adapters.BiometricSettingAdapter;
import app.adapters.DefaultViewAdapter;
import app.adapters.LanguageAdapter;
import app.adapters.PreviousVehicleAdapter;
import app.adapters.ReminderAdapter;
import app.adapters.ReminderSettingAdapter;

import callback.SettingsHost;

import app.core.Prefs;
import app.core.SessionState;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obratra.android.R;

public class SettingsListFragment extends Fragment {

    /**
     * Handed to every adapter at creation time; reassigning it later does not reach adapters that
     * were already built.
     */
    private SettingsHost settingsCallback = null;

    /**
     * Each list is looked up in onCreateView and stays null if the layout lacks that id, in which
     * case its setup method does nothing.
     */
    private RecyclerView defaultReminderCardView = null;
    private RecyclerView defaultViewCardView = null;
    private RecyclerView themeSettingRecycler = null;
    private RecyclerView defaultBiometricAuthentication = null;
    private RecyclerView usePreviousVehicleRecycler = null;

    /**
     * Binds the biometric setting list; like the reminder adapter, this adapter also receives the
     * RecyclerView itself, not just the host.
     */
    private void displayAutoLogin() {
        if (defaultBiometricAuthentication != null) {
            defaultBiometricAuthentication.setLayoutManager(new LinearLayoutManager(getActivity()));
            defaultBiometricAuthentication.setItemAnimator(new DefaultItemAnimator());
            defaultBiometricAuthentication.setAdapter(new BiometricSettingAdapter(getActivity(), settingsCallback, defaultBiometricAuthentication));
        }
    }

    /**
     * Language rows are populated only below Android 13. On 13 and later only the divider is
     * hidden and the list gets no adapter, so it shows no rows. The current choice comes from
     * Prefs.getLanguage.
     */
    private void displayDefaultLanguage(View view) {
        RecyclerView recyclerView  = view.findViewById(R.id.defaultLanguageCardView);
        View bleedDivider = view.findViewById(R.id.langav33bleed);

        // Set up app language selection for pre Android 13, otherwise hidden
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            bleedDivider.setVisibility(View.GONE);
        } else {
            if (recyclerView != null) {
                recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
                recyclerView.setItemAnimator(new DefaultItemAnimator());
                recyclerView.setAdapter(new LanguageAdapter(Prefs.getLanguage(getActivity()), settingsCallback));
            }
        }
    }

    private void displayDefaultView() {
        if (defaultViewCardView != null) {
            defaultViewCardView.setLayoutManager(new LinearLayoutManager(getActivity()));
            defaultViewCardView.setItemAnimator(new DefaultItemAnimator());
            defaultViewCardView.setAdapter(new DefaultViewAdapter(getActivity(), settingsCallback));
        }
    }

    /**
     * Fills the theme list; onCreateView calls this only on Android 10 and later.
     */
    private void displayThemeSetting() {
        if (themeSettingRecycler != null) {
            themeSettingRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
            themeSettingRecycler.setItemAnimator(new DefaultItemAnimator());
            themeSettingRecycler.setAdapter(new ReminderAdapter(getActivity(), settingsCallback));
        }
    }

    /**
     * Opens the system notification page for this package in a new task. Any exception thrown
     * while building or starting the intent, such as no activity handling the action, ends in a
     * short toast instead.
     */
    private void openNotificationSettings() {
        try {
            Intent notificationSettingIntent = new Intent("android.settings.APP_NOTIFICATION_SETTINGS")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, getActivity().getPackageName());
            startActivity(notificationSettingIntent);
        } catch (Exception e) {
            Toast.makeText(getContext(), R.string.glbunableopennotfications, Toast.LENGTH_SHORT).show();
        }
    }

    private void setupPreviousVehicleSetting() {
        if (usePreviousVehicleRecycler != null) {
            usePreviousVehicleRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
            usePreviousVehicleRecycler.setItemAnimator(new DefaultItemAnimator());
            usePreviousVehicleRecycler.setAdapter(new PreviousVehicleAdapter(getActivity(), settingsCallback));
        }
    }

    private void setupReminderSetting() {
        if (defaultReminderCardView != null) {
            defaultReminderCardView.setLayoutManager(new LinearLayoutManager(getActivity()));
            defaultReminderCardView.setItemAnimator(new DefaultItemAnimator());
            defaultReminderCardView.setAdapter(new ReminderSettingAdapter(getActivity(), settingsCallback, defaultReminderCardView));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to container; the returned view is what the fragment shows.
        View view = inflater.inflate(R.layout.fragment_settingslist, container, false);

        /*
         * Recycler Views
         */
        usePreviousVehicleRecycler = view.findViewById(R.id.usePreviousVehicleRecycler);
        // The previous-vehicle list is wired here for every user, and is hidden further down when
        // nobody is logged in.
        setupPreviousVehicleSetting();

        defaultReminderCardView = view.findViewById(R.id.defaultReminderCardView);
        if (defaultReminderCardView != null) {
            setupReminderSetting();
        }

        defaultBiometricAuthentication = view.findViewById(R.id.biometricSettingRecycler);
        displayAutoLogin();

        displayDefaultLanguage(view);

        themeSettingRecycler = view.findViewById(R.id.obratraThemeSettingRecycler);
        if (themeSettingRecycler != null) {
            // The theme choice needs Android 10 (Q). On older systems the list and its header card
            // are removed from the layout instead.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                displayThemeSetting();
            } else {
                // Remove Dark Theme option
                themeSettingRecycler.setVisibility(View.GONE);
                View header = view.findViewById(R.id.settingsThemeHeaderCard);
                if (header != null) {
                    header.setVisibility(View.GONE);
                }
            }
        }

        // Default views
        if (!SessionState.isLoggedIn()) {
            // Reached only when logged out: the default-view list never gets an adapter, and both
            // sections lose their title icons along with their lists.
            defaultViewCardView = view.findViewById(R.id.defaultViewCardView);
            if (defaultViewCardView != null) {
                defaultViewCardView.setVisibility(View.GONE);
            }
            ImageView imageView = view.findViewById(R.id.defaultViewTitleLeft);
            if (imageView != null) {
                imageView.setVisibility(View.GONE);
            }
            if (usePreviousVehicleRecycler != null) {
                usePreviousVehicleRecycler.setVisibility(View.GONE);
            }
            ImageView previousVehicleTitleLeft = view.findViewById(R.id.usePreviousVehicleTitleLeft);
            if (previousVehicleTitleLeft != null) {
                previousVehicleTitleLeft.setVisibility(View.GONE);
            }
        } else {
            // Logged in: the default-view list is looked up and filled.
            defaultViewCardView = view.findViewById(R.id.defaultViewCardView);
            if (defaultViewCardView != null) {
                displayDefaultView();
            }
        }

        Button button = view.findViewById(R.id.notificationSettingsButton);
        if (button != null) {
            button.setOnClickListener(v -> openNotificationSettings());
        }

        return view;
    }

    /**
     * Takes a SettingsFragment and stores it as the SettingsHost. Call it before the view is
     * built, since the adapters capture the value when they are created.
     */
    public void setSettingsCallback(SettingsFragment fragment) {
        settingsCallback = fragment;
    }
}
