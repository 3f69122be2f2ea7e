/*
 * Lists locations in a RecyclerView, each row showing code, distance from the user's position,
 * name, a combined area and postcode line, EV and list-source icons and, when present, a nested
 * list of comments. Signed-in users with a full account also get a favourite toggle whose state is
 * read from and written to Prefs. A row tap forwards the location to the selection listener, and
 * every bind ends with the base class's one-time slide-up animation.
 */
package app.adapters;

import app.core.Prefs;
import app.core.SessionState;
import androidx.appcompat.content.res.AppCompatResources;

import callback.ActiveItemListener;
import callback.MapControl;

import com.obratra.android.R;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obratra.android.objects.Location;

public class LocationListAdapter extends BaseListAdapter {
    private Context context = null;
    private Location[] locations = null;
    private android.location.Location userLocation = null;
    private ActiveItemListener selectionListener = null;
    private MapControl.LocationFilter listSource = null;

    public LocationListAdapter(
        Context context, Location[] locations,
        android.location.Location userLocation,
        ActiveItemListener listener,
        MapControl.LocationFilter listSource
    ) {
        this.context = context;
        this.locations = locations;
        this.userLocation = userLocation;
        this.selectionListener = listener;
        this.listSource = listSource;
    }

    /**
     * isFavourite is the one-element array captured at bind, so successive taps flip the same flag
     * rather than rereading Prefs: a favourite tapped twice is removed and then added again. Each
     * flip updates Prefs, swaps the icon and shows a toast naming the location.
     */
    private void toggleFavourite(boolean[] isFavourite, Location location, app.adapters.LocationListAdapter.LocationViewHolder holder, View view) {
        isFavourite[0] = !isFavourite[0];

        if (isFavourite[0]) {
            Prefs.addFavourite(context, location);

            holder.favouriteIcon.setBackgroundResource(R.drawable.icon_favourite_on);

            // Show "favourited" toast
            String favouritedToast = String.format(context.getString(R.string.favourite_added), location.locationName);
            Toast.makeText(context, favouritedToast, Toast.LENGTH_SHORT).show();
        } else {
            Prefs.removeFavourite(context, location);

            holder.favouriteIcon.setBackgroundResource(R.drawable.icon_favourite_off);

            // Show "unfavourited" toast
            String unfavouritedToast = String.format(context.getString(R.string.favourite_removed), location.locationName);
            Toast.makeText(context, unfavouritedToast, Toast.LENGTH_SHORT).show();
        }
    }

    private void onRowClicked(Location location, View view) {
        notifyLocationSelected(location);
    }

    private void notifyLocationSelected(Location location) {
        // Without a listener, a row tap does nothing.
        if (selectionListener == null) return;

        selectionListener.onLocationSelected(location);
    }

    /**
     * Maps the list's filter to its icon; a null filter or any other value gives no drawable.
     */
    private Drawable sourceIcon() {
        if (listSource == null) return null;

        switch (listSource) {
            case recent:
                return AppCompatResources.getDrawable(context, R.drawable.icon_time);
            case near:
                return AppCompatResources.getDrawable(context, R.drawable.icon_nearby);
            case favourites:
                return AppCompatResources.getDrawable(context, R.drawable.icon_star);
        }

        return null;
    }

    /**
     * This holder is an inner class rather than a static one, so each holder is tied to an adapter
     * instance. Its fields stay null where the layout lacks a view, and onBindViewHolder checks
     * each one.
     */
    public class LocationViewHolder extends RecyclerView.ViewHolder {
        public ImageView evIcon = null;
        public ImageView favouriteIcon = null;
        public ImageView sourceIconView = null;
        public TextView codeText = null;
        public TextView distanceText = null;
        public TextView nameText = null;
        public TextView addressText = null;
        public RecyclerView commentsList = null;

        public LocationViewHolder(View rowView) {
            super(rowView);

            this.evIcon = rowView.findViewById(R.id.imgLevEVLocationIcon);
            this.favouriteIcon = rowView.findViewById(R.id.imgLevFavouriteIcon);
            this.sourceIconView = rowView.findViewById(R.id.imgLevSourceListIcon);
            this.codeText = rowView.findViewById(R.id.txtLevLocationCode);
            this.distanceText = rowView.findViewById(R.id.txtLevMiles);
            this.nameText = rowView.findViewById(R.id.txtLevStreetName);
            this.addressText = rowView.findViewById(R.id.txtLevAddressLine2);
            this.commentsList = rowView.findViewById(R.id.recyclerLevComments);
        }
    }

    @Override
    @NonNull
    public LocationViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.activity_location_list_item, viewGroup, false);

        return new LocationViewHolder(v);
    }

    @Override
    public int getItemCount() {
        // A null locations array reads as an empty list.
        if (locations == null) return 0;

        return locations.length;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only creates LocationViewHolder.
        LocationViewHolder locationHolder = (LocationViewHolder)holder;
        Location location = this.locations[position];

        // Update favourite
        if (locationHolder.favouriteIcon != null) {
            // Favourites need a signed-in session with a full account; otherwise the icon is
            // hidden.
            if (!SessionState.isLoggedIn() || !SessionState.hasFullAccount(context)) {
                locationHolder.favouriteIcon.setVisibility(View.GONE);
            } else {
                // The starting state is read from Prefs on each bind, so a rebind always matches
                // the stored favourites.
                final boolean[] isFavourite = new boolean[] { Prefs.isFavourite(context, location) };

                // The flag is held in an array so the click listener can toggle it
                locationHolder.favouriteIcon.setOnClickListener(
                    v -> toggleFavourite(isFavourite, location, locationHolder, v)
                );

                if (isFavourite[0]) {
                    locationHolder.favouriteIcon.setBackgroundResource(R.drawable.icon_favourite_on);
                } else {
                    locationHolder.favouriteIcon.setBackgroundResource(R.drawable.icon_favourite_off);
                }
            }
        }

        // Update EV state
        if (locationHolder.evIcon != null) {
            locationHolder.evIcon.setVisibility(location.hasEVChargers ? View.VISIBLE : View.GONE);
        }

        // Whether the source icon shows depends only on whether a filter was given, so it is the
        // same for every row.
        if (locationHolder.sourceIconView != null) {
            if (listSource == null) {
                locationHolder.sourceIconView.setVisibility(View.GONE);
            } else {
                // The drawable is looked up again on every bind.
                locationHolder.sourceIconView.setBackground(sourceIcon());
                locationHolder.sourceIconView.setVisibility(View.VISIBLE);
            }
        }

        // Update row click event
        if (locationHolder.itemView != null) {
            locationHolder.itemView.setOnClickListener(
                v -> onRowClicked(location, v)
            );
        }

        if (locationHolder.codeText != null) {
            locationHolder.codeText.setText(location.locationCode);
        }

        if (locationHolder.distanceText != null) {
            locationHolder.distanceText.setText(
                location.getDistanceString(userLocation, context)
            );
        }

        if (locationHolder.nameText != null) {
            locationHolder.nameText.setText(location.locationName);
        }

        if (locationHolder.addressText != null) {
            String areaName = location.areaName;
            String postcode = location.postcode;

            String spacer = "";
            // The comma goes in only when both parts are non-empty. Area "Northside" with postcode
            // "AB1" gives "Northside, AB1", while an empty postcode gives just "Northside".
            if (areaName != null && !areaName.equals("") && postcode != null && !postcode.equals("")) {
                spacer = ", ";
            }

            String compositeAddress = String.format("%s%s%s", areaName, spacer, postcode);
            locationHolder.addressText.setText(compositeAddress);
        }

        if (locationHolder.commentsList != null) {
            if (location.comments != null && location.comments.length > 0) {
                // A new layout manager and a new LocationCommentAdapter are created for the nested
                // list on each bind.
                LinearLayoutManager layoutManager = new LinearLayoutManager(this.context);
                locationHolder.commentsList.setLayoutManager(layoutManager);
                locationHolder.commentsList.setItemAnimator(new DefaultItemAnimator());

                LocationCommentAdapter locationCommentAdapter = new LocationCommentAdapter(
                    this.context,
                    location.comments
                );

                locationHolder.commentsList.setAdapter(locationCommentAdapter);
                locationHolder.commentsList.setVisibility(View.VISIBLE);
            } else {
                // Rows without comments hide the nested list, so a recycled row does not show
                // another location's comments.
                locationHolder.commentsList.setVisibility(View.GONE);
            }
        }

        // This runs after all views are bound, and the base class decides whether this position
        // still animates.
        animateItem(this.context, locationHolder.itemView, position);
    }
}
