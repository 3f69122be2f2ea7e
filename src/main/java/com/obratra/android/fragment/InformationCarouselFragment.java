/*
 * Shows a location's comments as swipeable pages in a ViewPager, with a TabLayout acting as a page
 * indicator. newInstance hands the comments over and they are held only in a field, not in the
 * arguments Bundle. onCreateView decides visibility from that array alone. No comments hide the
 * pager, and fewer than two comments hide the indicator. A fragment re-created through the
 * no-argument constructor has a null array, so it shows neither.
 */
package com.obratra.android.fragment;

import app.adapters.CommentPagerAdapter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.obratra.android.R;
import com.obratra.android.objects.LocationComment;

public class InformationCarouselFragment extends Fragment
{
    // Public //////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Constants ////////////////////////////////////////////////////
    public static final String ARG_INFORMATION = "LOCATION_INFORMATION";

    // Methods ////////////////////////////////////////////////////
    public static InformationCarouselFragment newInstance(final LocationComment[] information)
    {
        final InformationCarouselFragment instance = new InformationCarouselFragment();

        // The array is kept as given and is not saved to any Bundle, so it lives only as long as
        // this instance.
        instance.information = information;

        return instance;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        View view;

        // Initialise
        view = inflater.inflate(R.layout.informationcarousel, null);

        // View Pager
        final ViewPager mAdPager = view.findViewById(R.id.adPager);
        if(mAdPager != null)
        {
            // A null array is handled the same as an empty one, so callers may pass either.
            if((information == null) || (information.length == 0))
            {
                mAdPager.setVisibility(View.GONE);
            }
            else
            {
                mAdPager.setVisibility(View.VISIBLE);

                mAdPager.setAdapter(new CommentPagerAdapter(information, mAdPager, getActivity()));
            }
        }

        // Tab Indicator
        TabLayout mAdTabIndicator = view.findViewById(R.id.tabs);
        if(mAdTabIndicator != null)
        {
            // Example: one comment leaves the pager visible and the indicator gone, while three
            // comments show both, with one tab per page.
            if((information == null) || (information.length <= 1))
            {
                mAdTabIndicator.setVisibility(View.GONE);
            }
            else if(information.length > 1)
            {
                mAdTabIndicator.setVisibility(View.VISIBLE);
                // Passing true to setupWithViewPager makes the indicator refresh its tabs when the
                // pager's adapter changes.
                mAdTabIndicator.setupWithViewPager(mAdPager, true);
            }
        }

        return view;
    }

    // Private /////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Constructors ////////////////////////////////////////////////
    public InformationCarouselFragment()
    {
        super();
    }

    // Variables ////////////////////////////////////////////////////
    private LocationComment information[];
}
