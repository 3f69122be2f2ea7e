package app.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.obratra.android.R;
import com.obratra.android.objects.LocationComment;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Comment pager adapter is used to display location comments provided by the operator
 * of the parking location. This class implements the pager adapter and provides
 * the content views for display. It does not manage the pager events or display.
 *
 */
public class CommentPagerAdapter extends PagerAdapter {
    private ViewPager pager = null;                         // View pager actively in use.
    private Activity activity = null;                       // Activity actively in use.
    private long autoScrollDelayMs = 10000;                 // Auto scroll delay in milliseconds.
    private LocationComment[] comments = null;              // Collection of location comments.
    private LayoutInflater inflater = null;         // Layout inflater for comment placeholders.
    private Timer scrollTimer = null;                // Timer controlling auto scroll delay.


    /**
     * Display the comment pager adapter supplying the comments and pager view
     * to be managed.
     *
     * @param       comments        Location comments to be displayed.
     * @param       pager         	View pager to be scrolled.
     * @param       activity        Activity currently in use.
     */
    public CommentPagerAdapter (LocationComment[] comments, ViewPager pager, Activity activity) {

        // Initialize the pager adapter.
        this.comments = comments; this.inflater = null;
        this.pager = pager; this.activity = activity;

        // Check if the activity is supplied.
        if(activity != null) {

            // Initialize the layout inflater for this activity.
            this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        } // Check if the activity is supplied.

        // Start the auto scroll timer.
        startAutoScroll();

    } // CommentPagerAdapter()


    /**
     * Determine the number of views that will be used by the pager view.
     * This count is used for initialization and determination of the
     * final scroll position.
     *
     * @return  Number of views that will be displayed.
     * @see PagerAdapter#getCount()
     */
    @Override
    public int getCount() {

        // Return the number of comments in the adapter.
        return this.comments.length;

    } // getCount()


    /**
     * Show the content for the comment being displayed at the index
     * specified. Configure the views for the comment type being
     * displayed.
     *
     * @param   container   Container for comment views.
     * @param   i           Comment index selected.
     * @return  View created for the comment.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int i) {

        // Create a layout item for the comment to be displayed.
        View itemView = this.inflater.inflate(R.layout.location_comment_item, container, false);

        // Locate the child views for the comment types.
        TextView infoCommentView = itemView.findViewById(R.id.textView_locationInfoComment);
        TextView warningCommentView = itemView.findViewById(R.id.textView_locationWarningComment);
        TextView dangerCommentView = itemView.findViewById(R.id.textView_locationDangerComment);

        // Check if the child views could not be found.
        if((infoCommentView == null) || (warningCommentView == null) || (dangerCommentView == null)) {

            // Nothing can be displayed.
            return itemView;

        } // Check if the child views could not be found.

        // Hide all the comment items until they are configured.
        infoCommentView.setVisibility(View.GONE);
        warningCommentView.setVisibility(View.GONE);
        dangerCommentView.setVisibility(View.GONE);

        // Retrieve the type and body of the comment.
        LocationComment comment = this.comments[i];
        String typeCode = comment.type;
        String commentHtml = comment.body;

        // Replace any <br> elements with carriage return and line feed characters.
        final String[] breakTags = { "<br>", "<br/>", "<br />", "<br >" };
        for(String breakTag : breakTags) {
            commentHtml = commentHtml.replace(breakTag, "\r\n");
        }

        // Display the comment for this position based on its type.
        switch(typeCode.toUpperCase()) {
            case "DANGER":

                // Display the text view for danger comments.
                final String dangerText = commentHtml;
                dangerCommentView.setText(dangerText);
                dangerCommentView.setOnClickListener( v -> onDangerClick(dangerText, v) );
                dangerCommentView.setVisibility(View.VISIBLE);
                break;

            case "WARNING":

                // Display the text view for warning comments.
                final String warningText = commentHtml;
                warningCommentView.setText(warningText);
                warningCommentView.setOnClickListener( v -> onWarningClick(warningText, v) );
                warningCommentView.setVisibility(View.VISIBLE);
                break;

            case "INFO":
            default:

                // Display the text view for information comments.
                final String informationText = commentHtml;
                infoCommentView.setText(informationText);
                infoCommentView.setOnClickListener( v -> onInfoClick(informationText, v) );
                infoCommentView.setVisibility(View.VISIBLE);
                break;

        } // Display the comment for this position based on its type.

        // Handle drag events for this comment.
        itemView.setOnDragListener( (v, event) -> onCommentDrag(v, event) );

        // Add the item view to the container.
        container.addView(itemView);

        // Return the item view.
        return itemView;

    } // instantiateItem()


    /**
     * Determine whether the item view provided is the same as the object view. The object
     * view is provided from the instantiateItem() method. When the two views are the same,
     * the item is marked as the primary one for display.
     *
     * @param   view        Layout view for this item.
     * @param   object      Object returned for the comment.
     * @return  True if the view belongs to the object; false otherwise.
     */
    @Override
    public boolean isViewFromObject(View view, Object object) {

        // The item view is returned by the instantiateItem() method.
        return view == object;

    } // isViewFromObject()


    /**
     * Remove the comment view from the supplied container at the position
     * specified.
     *
     * @param       container           Container for comment views.
     * @param       i                   Comment index selected.
     * @param       object              Object displayed for the comment.
     */
    @Override
    public void destroyItem(ViewGroup container, int i, Object object) {

        // Remove the item view.
        container.removeView((View) object);

    } // destroyItem()


    /**
     * Handle a drag event on a comment. This method will restart the auto
     * scroll action.
     *
     * @param   view            View that was dragged.
     * @param   event           Drag event that occurred.
     *
     * @return  Always false; the event is not consumed by the listener.
     */
    private boolean onCommentDrag(View view, DragEvent event) {

        // Reset the scroll timer when a drag event occurs.
        startAutoScroll();

        // Return that the event has not been consumed.
        return false;

    } // onCommentDrag()


    /**
     * Advance the page in the view pager to show the next comment.
     */
    private void advancePage() {

        // Check if the pager has left the window, with the screen that showed it.
        if(!this.pager.isAttachedToWindow()) {

            // Stop the auto scroll for good.
            this.scrollTimer.cancel();
            return;

        } // Check if the pager has left the window, with the screen that showed it.

        // Check if the last page has not been displayed.
        if(this.pager.getCurrentItem() < getCount() - 1) {

            // Advance to the next page.
            this.pager.setCurrentItem(this.pager.getCurrentItem() + 1, true);

        } else {

            // Move the pager back to the start to continue display.
            this.pager.setCurrentItem(0, true);

        } // Check if the last page has not been displayed.

    } // advancePage()


    /**
     * Advance the page in the view pager to the next comment and ensure that this
     * action is posted to the UI thread that owns the pager.
     *
     */
    private void advancePageOnUiThread() {

        // Check if the pager is not created.
        if(this.pager == null) return;

        // Advance the page for the comment in front of the user.
        this.activity.runOnUiThread(this::advancePage);

    } // advancePageOnUiThread()


    /**
     * Start the auto scroll timer. Each time the timer expires the comment view
     * pager is moved on to the next comment view.
     */
    private void startAutoScroll() {

        // Nothing to do if only one comment is supplied.
        if(this.comments.length <= 1) return;

        // Stop the previous timer if one is already running.
        if(this.scrollTimer != null) this.scrollTimer.cancel();

        // Create a new timer for the auto scroll.
        this.scrollTimer = new Timer();

        // Update the scroll position.
        this.scrollTimer.scheduleAtFixedRate(new TimerTask() {

            /** Handle the timer tick. */
            @Override
            public void run() { advancePageOnUiThread(); }

        }, this.autoScrollDelayMs, this.autoScrollDelayMs);

    } // startAutoScroll()


    /**
     * Display a location warning comment to the user as a callout. This method will
     * cancel the timer scrolling as well.
     *
     * @param   commentHtml     Html-based comment to be displayed.
     * @param   v               View that was tapped.
     */
    private void onWarningClick(String commentHtml, View v) {

        // Display the warning comment to the user.
        showCommentDialog(commentHtml);

    } // onWarningClick()


    /**
     * Display a location danger comment to the user as a callout. This method will
     * cancel the timer scrolling as well.
     *
     * @param   commentHtml        Html-based comment to be displayed.
     * @param   v               View that was tapped.
     */
    private void onDangerClick(String commentHtml, View v) {

        // Display the danger comment to the user.
        showCommentDialog(commentHtml);

    } // onDangerClick()


    /**
     * Display a location information comment to the user as a callout. This method will
     * cancel the timer scrolling as well.
     * @param         commentHtml          Html-based comment to be displayed.
     * @param         v               View that was tapped.
     */
    private void onInfoClick(String commentHtml, View v) {

        // Display the information comment to the user.
        showCommentDialog(commentHtml);

    } // onInfoClick()


    /**
     * Show the comment specified as a dialog to the user. Cancel the scrolling
     * action and handle the dialog dismissal to restart.
     *
     * @param      commentHtml             Comment detail to be displayed.
     */
    private void showCommentDialog(final String commentHtml) {

        // Stop the scrolling timer.
        if(this.scrollTimer != null) this.scrollTimer.cancel();

        // Nothing to display.
        if(this.activity == null) return;

        // Build a callout that can be displayed to the user.
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setTitle(R.string.alert_title);
        builder.setMessage(commentHtml);
        builder.setPositiveButton(R.string.label_OK, null);
        final AlertDialog alert = builder.show();

        // Register for dismissal.
        alert.setOnDismissListener( dialog -> onDialogDismissed(dialog) );

    } // showCommentDialog()


    /**
     * Callback method called when the dialog is dismissed by the user.
     *
     */
    private void onDialogDismissed(DialogInterface dialog) {

        // Restart the auto scrolling of positions.
        startAutoScroll();

    } // onDialogDismissed()

} // CommentPagerAdapter class
