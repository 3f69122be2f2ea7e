/*
 * Shows one parking location's details and lets the user favourite it, get directions, open its
 * what3words page or start a paid stay. newInstance stores the location and a StayEventListener.
 * onCreateView binds the fields already known and caches the views that fill in later. Each
 * onResume fetches full details from the server through ApiClient. The response then replaces
 * mLocation and fills the capacity, what3words, comments carousel, tariff board and EV charger
 * board in that order. Results from the stay-creation activity come back through onActivityResult
 * and are passed on to the listener. Closing goes through the close button's click handler, so the
 * listener hears one event whichever route is taken.
 */
package com.obratra.android.fragment;

import app.data.ApiClient;

import callback.FadeViewProvider;
import callback.NavigationController;
import callback.RetryListener;
import callback.StayEventListener;

import app.core.FingerprintGate;
import app.core.LocationHelper;
import app.core.Prefs;
import app.core.SessionState;
import app.core.ViewAnimations;

import app.dialogs.RetryDialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.obratra.android.R;
import com.obratra.android.activity.PayStayCreateActivity;
import com.obratra.android.io.Request.LocationRequest;
import com.obratra.android.io.Response.StandardResponse;
import com.obratra.android.objects.Location;
import com.obratra.android.objects.LocationComment;
import com.obratra.android.objects.TariffBoard;
import com.obratra.android.objects.TariffDetail;

public class LocationInformationFragment extends Fragment implements View.OnClickListener, FadeViewProvider
{
    // Public //////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Constants ////////////////////////////////////////////////////
    public static final String ARG_LOCATION = "LOCATION";
    /**
     * Public tag string for this fragment.
     */
    public static final String TAG = "LOCATION_INFORMATION_FRAGMENT";

    // Methods ////////////////////////////////////////////////////
    public static LocationInformationFragment newInstance(final Location location, final StayEventListener locationInformationCallback)
    {
        final LocationInformationFragment instance = new LocationInformationFragment();

        // These are plain fields, not arguments. onSaveInstanceState saves only mLocation, so
        // after the system re-creates the fragment the callback is null, which the null checks in
        // onClick and stayCreated guard against.
        instance.mLocation = location;
        instance.locationInformationCallback = locationInformationCallback;

        return instance;
    }

    public void close()
    {
        if(closeButton != null)
        {
            // Simulating the click routes a programmatic close, such as the retry dialog's back
            // choice, through onClick and so to onLocationInformationClosed.
            closeButton.callOnClick();
        }
    }

    @Override
    public View getFadeView()
    {
        // Fading is applied to the whole scrolling content rather than the fragment's root view.
        return scrollView;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent)
    {
        // Request code 0 is the one createPayStay uses. Only result code 3124 or RESULT_OK reach
        // the listener; any other code, such as RESULT_CANCELED, is ignored.
        if(requestCode == 0)
        {
            // A result code of 3124 passes createAccount as true, while RESULT_OK passes false.
            if(resultCode == 3124)
            {
                stayCreated(intent, true);
            }
            else if(resultCode == Activity.RESULT_OK)
            {
                stayCreated(intent, false);
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onClick(final View widget)
    {
        // Only the close, create-stay and directions buttons register this fragment as listener.
        // The favourite and what3words views use their own lambdas.
        switch(widget.getId())
        {
            case R.id.leaveInformation:
            {
                if(locationInformationCallback != null)
                {
                    locationInformationCallback.onLocationInformationClosed();
                }

                break;
            }

            case R.id.createStay:
            {
                createPayStay();
                break;
            }

            case R.id.leaveDirections:
            {
                showDirections();
                break;
            }
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        View result;

        // Initialise
        result = inflater.inflate(R.layout.locationinformation, container, false);
        // A saved location from a previous instance takes precedence over the one given to
        // newInstance.
        if((savedInstanceState != null) && savedInstanceState.containsKey(ARG_LOCATION))
        {
            mLocation = (Location)savedInstanceState.get(ARG_LOCATION);
        }

        // Without a location the bare layout is returned with no listeners wired. onResume then
        // fails its checks and shows the locationFailed toast.
        if(mLocation == null)
        {
            return result;
        }

        // Close button
        closeButton = result.findViewById(R.id.leaveInformation);
        if(closeButton != null)
        {
            closeButton.setOnClickListener(this);
        }

        if(mLocation != null)
        {
            final TextView distance_tv = result.findViewById(R.id.locationDistance);
            if(distance_tv != null)
            {
                if(mLocation.hasLocation())
                {
                    // The distance is filled in asynchronously once the device position arrives,
                    // so the text view keeps its layout default until then.
                    LocationHelper.fetchLocation(getActivity(), location -> distance_tv.setText(mLocation.getDistanceString((android.location.Location)location, getContext())));
                }
                else
                {
                    distance_tv.setVisibility(View.GONE);
                }
            }
        }

        scrollView = result.findViewById(R.id.scrollView);

        final ImageView imageView = result.findViewById(R.id.locationFavourite);
        if(imageView != null)
        {
            // The heart is hidden unless the user is logged in and has a full account. The click
            // listener below is still attached either way.
            if(!SessionState.isLoggedIn() || !SessionState.hasFullAccount(getContext()))
            {
                imageView.setVisibility(View.GONE);
            }

            // Each tap flips the stored favourite state, tells the listener, swaps the heart
            // drawable to match and shows a toast naming the location.
            imageView.setOnClickListener((View widget) ->
            {
                if(!Prefs.isFavourite(getContext(), mLocation))
                {
                    Prefs.addFavourite(getContext(), mLocation);
                    locationInformationCallback.onFavouriteChanged();
                    imageView.setBackgroundResource(R.drawable.ic_heart);

                    String message = String.format(getContext().getString(R.string.locationList_add), mLocation.locationName);
                    Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                }
                else
                {
                    Prefs.removeFavourite(getContext(), mLocation);
                    locationInformationCallback.onFavouriteChanged();
                    imageView.setBackgroundResource(R.drawable.ic_heart_empty);

                    String message = String.format(getContext().getString(R.string.locationList_remove), mLocation.locationName);
                    Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                }
            });

            // Sets the starting heart from stored preferences so it matches the toggle's state
            // before any tap.
            if(Prefs.isFavourite(getContext(), mLocation))
            {
                imageView.setBackgroundResource(R.drawable.ic_heart);
            }
            else
            {
                imageView.setBackgroundResource(R.drawable.ic_heart_empty);
            }

            View imageViewEV = result.findViewById(R.id.locationCapability);
            if(imageViewEV != null)
            {
                imageViewEV.setVisibility(mLocation.hasEVChargers ? View.VISIBLE : View.GONE);
            }
        }

        TextView textView = result.findViewById(R.id.locationCode);
        if(textView != null)
        {
            textView.setText(mLocation.locationCode);
        }

        textView = result.findViewById(R.id.locationName);
        if(textView != null)
        {
            textView.setText(mLocation.locationName);
        }

        textView = result.findViewById(R.id.locationArea);
        if(textView != null)
        {
            // The comma appears only when there is a postcode. Example: area "Leeds" and postcode
            // "ls1 4ab" give "Leeds, LS1 4AB", while an empty postcode gives "Leeds " with a
            // trailing space.
            textView.setText(String.format("%s%s %s", mLocation.areaName, !mLocation.postcode.equals("") ? "," : "", mLocation.postcode.toUpperCase()));
        }

        // These views are only cached here and filled later, when getLocationDetails receives the
        // full location.
        locationCapacity = result.findViewById(R.id.locationCapacity);

        informationCarouselFragment = result.findViewById(R.id.informationCarousel);

        tariffBoardBackground = result.findViewById(R.id.tariffBoardBackground);
        tariffMessage = result.findViewById(R.id.tariffMessage);
        tariffBoardTable = result.findViewById(R.id.tariffBoard);
        evChargerBoardBackground = result.findViewById(R.id.evChargerBoardBackground);
        evChargerBoardTable = result.findViewById(R.id.evChargerBoard);

        // The label and the words both open the same what3words page.
        whatWordsPrefix = result.findViewById(R.id.what3wordsLabel);
        if(whatWordsPrefix != null)
        {
            whatWordsPrefix.setOnClickListener((View v) ->
            {
                openWhat3Words();
            });
        }

        whatWords = result.findViewById(R.id.what3weyouwords);
        if(whatWords != null)
        {
            whatWords.setOnClickListener((View v) ->
            {
                openWhat3Words();
            });
        }

        Button showDirectionsButton = result.findViewById(R.id.leaveDirections);
        if(showDirectionsButton != null)
        {
            showDirectionsButton.setOnClickListener(this);
        }

        Button startStayButton = result.findViewById(R.id.createStay);
        if(startStayButton != null)
        {
            startStayButton.setOnClickListener(this);
        }

        return result;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Location is stored as a Parcelable under ARG_LOCATION, which onCreateView reads back.
        outState.putParcelable(ARG_LOCATION, mLocation);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        try
        {
            // Details are refetched on every resume, for example after returning from the
            // stay-creation screen. Any exception thrown while starting the request becomes the
            // same failure toast.
            getLocationDetails();
        }
        catch (Exception e)
        {
            if(getContext() != null)
            {
                Toast.makeText(getContext(), getString(R.string.locationFailed), Toast.LENGTH_SHORT).show();
            }
        }
    }

    // Private /////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Constructors ////////////////////////////////////////////////
    public LocationInformationFragment()
    {
        super();
    }

    // Methods /////////////////////////////////////////////////////
    private void createPayStay()
    {
        Intent payStayIntent = new Intent(getActivity(), PayStayCreateActivity.class);

        // Add information
        payStayIntent.putExtra("LOCATION", mLocation);

        // Start it
        startActivityForResult(payStayIntent, 0);
    }

    private void displayChargers(final Location location)
    {
        if((evChargerBoardTable == null) || (evChargerBoardBackground == null))
        {
            return;
        }

        // Clearing first keeps repeated loads, one per onResume, from stacking duplicate rows.
        evChargerBoardTable.removeAllViews();

        if(location.hasEVChargers)
        {
            // The board is shown only when the flag is set and the array is non-empty. Every other
            // case falls through to hiding both views.
            if(location.EVChargers.length != 0)
            {
                TariffBoard.loadChargersToTable(getActivity(), evChargerBoardTable, location.EVChargers);

                // When the comments carousel is showing, the board appears 250 ms later, so it
                // comes in after the carousel starts fading in.
                if(displayingInformation)
                {
                    new Handler().postDelayed(() ->
                    {
                        evChargerBoardBackground.setVisibility(View.VISIBLE);
                        evChargerBoardTable.setVisibility(View.VISIBLE);

                        ViewAnimations.fade(evChargerBoardTable, 0.0f, 1.0f);
                    }, 250);
                }
                else
                {
                    evChargerBoardBackground.setVisibility(View.VISIBLE);
                    evChargerBoardTable.setVisibility(View.VISIBLE);

                    ViewAnimations.fade(evChargerBoardTable, 0.0f, 1.0f);
                }

                return;
            }
        }

        evChargerBoardBackground.setVisibility(View.GONE);
        evChargerBoardTable.setVisibility(View.GONE);
    }

    private void displayDetails(final Location location)
    {
        // Capacity of available spaces
        if(locationCapacity != null)
        {
            if(location.spaces > 0)
            {
                // The space count is formatted into the locationCapacity string resource.
                locationCapacity.setText(String.format(getString(R.string.locationCapacity), location.spaces));

                ViewAnimations.fade(locationCapacity, 0.0f, 1.0f);
                locationCapacity.setVisibility(View.VISIBLE);
            }
            else
            {
                // INVISIBLE rather than GONE keeps the capacity line's space in the layout.
                locationCapacity.setVisibility(View.INVISIBLE);
            }
        }

        // What3Words
        boolean hiddenWords = location.what3WordsWords.isEmpty();
        // With no words, or a missing view, the what3words views are left in whatever state they
        // already had.
        if(!hiddenWords && (whatWordsPrefix != null) && (whatWords != null))
        {
            // The words are lowercased and wrapped in <u> so Html.fromHtml renders them
            // underlined, marking them as a link.
            final String what3WordsText = String.format("<u>%s</u>", location.what3WordsWords.toLowerCase());
            whatWords.setText(Html.fromHtml(what3WordsText, Html.FROM_HTML_MODE_COMPACT));

            ViewAnimations.fade(whatWords, 0.0f, 1.0f);
            ViewAnimations.fade(whatWordsPrefix, 0.0f, 1.0f);

            // Inside this branch hiddenWords is false, so both calls set VISIBLE.
            whatWords.setVisibility(hiddenWords ? View.GONE : View.VISIBLE);
            whatWordsPrefix.setVisibility(hiddenWords ? View.GONE : View.VISIBLE);
        }
    }

    private void displayInformation(final Location location)
    {
        if(informationCarouselFragment == null)
        {
            return;
        }

        final LocationComment[] locationComments = location.comments;

        // This flag is read by displayTariffs and displayChargers, so this method has to run
        // before them for the 250 ms delay to apply.
        displayingInformation = (locationComments.length > 0);

        final InformationCarouselFragment informationFragment = InformationCarouselFragment.newInstance(locationComments);
        final FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        // Each load replaces the carousel with a new child fragment built from the latest
        // comments.
        transaction.replace(R.id.informationCarousel, informationFragment);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // Every replace adds an entry to the child fragment manager's back stack.
        transaction.addToBackStack(null);
        transaction.commit();

        ViewAnimations.fade(informationCarouselFragment, 0.0f, 1.0f);
    }

    private void displayTariffs(final Location location)
    {
        if((tariffBoardTable == null) || (tariffBoardBackground == null))
        {
            return;
        }

        tariffBoardTable.removeAllViews();

        final TariffDetail[] tariffDetails = location.tariffDetails;
        if((tariffDetails != null) && (tariffDetails.length != 0))
        {
            // The whole location is passed, not just tariffDetails, to
            // TariffBoard.loadTariffsToTable.
            TariffBoard.loadTariffsToTable(getActivity(), tariffBoardTable, location);

            //Display the price range message if it has one
            if((location.priceRangeMessage != null) && !location.priceRangeMessage.isEmpty())
            {
                tariffMessage.setText(location.priceRangeMessage);
                // This method only ever makes the message visible; nothing here hides it again.
                tariffMessage.setVisibility(View.VISIBLE);
            }

            if(displayingInformation)
            {
                new Handler().postDelayed(() ->
                {
                    tariffBoardBackground.setVisibility(View.VISIBLE);
                    tariffBoardTable.setVisibility(View.VISIBLE);

                    ViewAnimations.fade(tariffBoardBackground, 0.0f, 1.0f);
                }, 250);
            }
            else
            {
                tariffBoardBackground.setVisibility(View.VISIBLE);
                tariffBoardTable.setVisibility(View.VISIBLE);

                ViewAnimations.fade(tariffBoardBackground, 0.0f, 1.0f);
            }
        }
        else
        {
            tariffBoardBackground.setVisibility(View.GONE);
            tariffBoardTable.setVisibility(View.GONE);
        }
    }

    private void getLocationDetails()
    {
        LocationRequest request = new LocationRequest();

        // Make the checks to stop a crash
        if((mLocation == null) || (getActivity() == null))
        {
            // getContext() can be null once the fragment is detached, so the toast is skipped
            // then.
            if(getContext() != null)
            {
                Toast.makeText(getContext(), getString(R.string.locationFailed), Toast.LENGTH_SHORT).show();
            }

            return;
        }

        // Get the ID
        request.locationID = mLocation.locationID;

        // The request is sent as its toString() result. ApiClient is also given the activity's
        // content view and the callback below.
        new ApiClient().getLocationDetails(getActivity(), request.toString(), ApiClient.findContentView(getActivity()), new ApiClient.ApiCallback()
        {
            @Override
            public void errorHappened(String message, ApiClient.ApiResult result)
            {
                // The fragment may have been detached by the time the call fails. In that case no
                // dialog is shown.
                Context context = getActivity();

                if(context == null)
                {
                    return;
                }

                RetryDialog dialog = RetryDialog.create(context, new RetryListener()
                {
                    @Override
                    public void onBack()
                    {
                        close();
                    }

                    @Override
                    public void onRetry()
                    {
                        // Retrying starts a fresh request, and each failure shows a new dialog.
                        getLocationDetails();
                    }
                }, context.getString(R.string.connectionError), context.getString(R.string.connectionBlocked));

                dialog.show();
            }

            @Override
            public void receivedResult(final String resultJSON, final ApiClient.ApiResult apiResult)
            {
                StandardResponse response = StandardResponse.fromJSONString(resultJSON);

                switch(response.result)
                {
                    case "AUTHENTICATION_FAILED":
                    {
                        NavigationController lockCallback;

                        if((lockCallback = FingerprintGate.lockCallback) != null)
                        {
                            // A failed authentication logs the user out through FingerprintGate's
                            // lock callback, if one is set, without showing any message here.
                            lockCallback.logout();
                        }
                        break;
                    }

                    case "FAILED":
                    case "ERROR":
                    {
                        // The server's resultDescription is shown as is.
                        Toast.makeText(getContext(), response.resultDescription, Toast.LENGTH_SHORT).show();
                        break;
                    }

                    default:
                    {
                        // Any other result is treated as success. The same JSON is parsed as a
                        // full Location, replacing the one from the list.
                        mLocation = Location.fromJSONString(resultJSON);

                        // The order matters: displayInformation sets displayingInformation before
                        // displayTariffs and displayChargers read it.
                        displayDetails(mLocation);
                        displayInformation(mLocation);
                        displayTariffs(mLocation);
                        displayChargers(mLocation);
                        break;
                    }
                }
            }
        });
    }

    private void openWhat3Words()
    {
        String word = "";
        String url;

        if(!mLocation.what3WordsWords.isEmpty())
        {
            word = mLocation.what3WordsWords;
            // The words are appended to the what3words site address and opened with ACTION_VIEW.
            url = String.format("https://what3words.com/%s", word);

            //Check that the URL contains a provider on the front of it (Trying to launch can then fail due to this)
            if(!url.startsWith("http://") && !url.startsWith("https://"))
            {
                url = "http://" + url;
            }

            //Now we can launch the website
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
        else
        {
            Toast.makeText(getContext(), "Failed to launch words", Toast.LENGTH_SHORT).show();
        }
    }

    private void showDirections()
    {
        // Double check
        if(mLocation == null)
        {
            Toast.makeText(getActivity(), R.string.locationDirectionsFailed, Toast.LENGTH_SHORT).show();
            return;
        }

        // Create intent
        Uri navigation = Uri.parse(String.format("google.navigation:q=%s,%s", mLocation.latitude, mLocation.longitude));
        Intent navigationIntent = new Intent(Intent.ACTION_VIEW, navigation);
        // Pinning the Google Maps package keeps the intent from being offered to other apps.
        navigationIntent.setPackage("com.google.android.apps.maps");

        // Try to start
        if(navigationIntent.resolveActivity(getActivity().getPackageManager()) != null)
        {
            getActivity().startActivity(navigationIntent);
        }
        else
        {
            Toast.makeText(getActivity(), R.string.locationDirectionsFailed, Toast.LENGTH_SHORT).show();
        }
    }

    private void stayCreated(final Intent intent, final boolean createAccount)
    {
        if(locationInformationCallback != null)
        {
            // Initialise
            int paymentResult = 0;
            String mobileNumber;

            // Get the result
            try
            {
                // Defaults to 0 if the extra is absent. If intent is null, the exception is caught
                // and 0 is kept.
                paymentResult = intent.getIntExtra("RESULT_PAY_STAY_CREATE", 0);
            }
            catch(Exception ignored) {}

            // Get the phone number from the intent
            try
            {
                mobileNumber = intent.getStringExtra("ARG_MOBILE_NUMBER");
            }
            catch(Exception ignored)
            {
                // A null intent ends up here, so the listener receives an empty number. An absent
                // extra gives null instead.
                mobileNumber = "";
            }

            locationInformationCallback.onStayCreated(paymentResult, createAccount, mobileNumber);
        }
    }

    // Variables ////////////////////////////////////////////////////
    private final String debugName;

    private Location mLocation;
    private StayEventListener locationInformationCallback;
    private FrameLayout informationCarouselFragment;
    private ConstraintLayout tariffBoardBackground;
    private TextView tariffMessage;
    private TableLayout tariffBoardTable;
    private ConstraintLayout evChargerBoardBackground;
    private TableLayout evChargerBoardTable;
    /**
     * True when the latest loaded location has comments. It delays the tariff and charger boards
     * by 250 ms so they appear after the carousel.
     */
    private boolean displayingInformation;
    /**
     * Held so that close() can trigger the same click path as the user tapping it.
     */
    private ImageView closeButton;
    private ScrollView scrollView;
    private TextView locationCapacity;
    private TextView whatWordsPrefix;
    private TextView whatWords;

    // Initialisation //////////////////////////////////////////
    {
        // The instance initialiser runs before the constructor body on every construction, so a
        // system re-created fragment starts with no views, no callback and displayingInformation
        // false.
        this.debugName = "LocalInfo";

        this.mLocation = null;
        this.locationInformationCallback = null;
        this.informationCarouselFragment = null;
        this.tariffBoardBackground = null;
        this.tariffMessage = null;
        this.tariffBoardTable = null;
        this.evChargerBoardBackground = null;
        this.evChargerBoardTable = null;
        this.displayingInformation = false;
        this.closeButton = null;
        this.scrollView = null;
        this.locationCapacity = null;
        this.whatWordsPrefix = null;
        this.whatWords = null;
    }
}
