package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obratra.android.R;
import com.obratra.android.objects.LocationComment;

/**
 * Recycler view adapter for location comments. A styled text view is
 * created for each comment based on its type.
 *
 */
public class LocationCommentAdapter extends RecyclerView.Adapter<LocationCommentAdapter.ViewHolder> {
    private Context context = null;                 // Context currently in use.
    private String tag = "ParkApp.LocationCommentAdapter";             // Logger tag for messages.
    private LocationComment[] comments = null;      // Collection of location comments.


    /**
     * Create an adapter for the location comments provided.
     * Generate the views that will be displayed in the activity.
     *
     * @param    context            Context of this activity.
     * @param    comments           Location comments to be displayed.
     */
    public LocationCommentAdapter(Context context, LocationComment[] comments) {
        this.context = context; this.comments = comments;
    }


    /**
     * Return the number of items in the list of location comments.
     *
     * @return  Number of location comments.
     */
    @Override
    public int getItemCount() {

        // Check if no comments are supplied.
        if(this.comments == null) return 0;

        // Return the number of comments in the list.
        return this.comments.length;

    } // getItemCount()


    /**
     * Called by RecyclerView to display the data at the specified position. This
     * method should update the contents of the ViewHolder.itemView to reflect the item at
     * the given position.
     *
     * @param holder            Holder for the viewing item.
     * @param position          Position of the item in the view.
     * @see RecyclerView.Adapter#onBindViewHolder
     */
    @Override
    public void onBindViewHolder(final LocationCommentAdapter.ViewHolder holder, int position) {

        // Bind to the view to the item.
        bindItem(holder, position);

    } // onBindViewHolder()


    /**
     * Called to display the contents of the item at the specified position via the
     * view holder parameter. This method updates the fields in the view.
     *
     * @param holder            Holder for the viewing item.
     * @param position          Position of the item in the view.
     */
    public void bindItem(final LocationCommentAdapter.ViewHolder holder, int position) {

        // Retrieve this location comment.
        LocationComment comment = this.comments[position];

        // Check if the comment view is supplied.
        if(holder.commentView != null) {

            // Determine the style of text view to generate.
            switch(comment.type) {
                case "INFO":

                    // Use the information comment style.
                    holder.commentView = new TextView(this.context, null, 0, R.style.information_comments);
                    break;

                case "WARNING":

                    // Use the warning comment style.
                    holder.commentView = new TextView(this.context, null, 0, R.style.warning_comments);
                    break;

                case "DANGER":

                    // Use the danger comment style.
                    holder.commentView = new TextView(this.context, null, 0, R.style.danger_comments);
                    break;

                default:

                    // Use the warning comment style for unknown comment types.
                    holder.commentView = new TextView(this.context, null, 0, R.style.warning_comments);

            } // Determine the style of text view to generate.

            // Update the text view being displayed.
            holder.commentView.setText(comment.getTextAsHtml());

            // Show the styled text view in the row, in place of the one the row had.
            ViewGroup row = (ViewGroup) holder.itemView;
            row.removeAllViews();
            row.addView(holder.commentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        } // Check if the comment view is supplied.

    } // bindItem()


    /**
     * Called when a new view is needed to display an item. This method creates the item view
     * and holds it in the returned view holder. This method is called by the RecyclerView
     * when building the initial collection of views to be displayed.
     *
     */
    @Override
    public LocationCommentAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // Inflate the view for the item.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.location_comment_list_item, parent, false);

        // Create a view holder for this item.
        LocationCommentAdapter.ViewHolder holder = new LocationCommentAdapter.ViewHolder(view);

        // Return the initialized holder.
        return holder;

    } // onCreateViewHolder()


    /**
     * Provide a reference to the views for each data item to eliminate the need for frequent use of
     * findViewById() calls. This member class holds the comment text view.
     *
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView commentView = null;


        /**
         * Provide a reference to the views for each data item. This method initializes the
         * views for a location comment view holder.
         *
         * @param view      View
         */
        public ViewHolder(View view) {

            // Initialize the view holder and item fields.
            super(view);

            // Initialize the views for this holder.
            commentView = view.findViewById(R.id.location_comment);

        } // ViewHolder()
    } // ViewHolder

} // LocationCommentAdapter class
