/*
 * Inflates the permit summary layout without a parent and looks up the header, description,
 * refresh and list views once, in the constructor, so callers read them as fields. The root must
 * be a FrameLayout or the cast in inflate throws ClassCastException. An id that is not found
 * leaves its field null.
 */
package databinding;

import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.obratra.android.R;

/** View binding of layout activity_permit_summary (written by hand, as a binding generator would make it). */
public final class ActivityPermitSummaryBinding {
    public final FrameLayout rootLayout;
    public final TextView headerText;
    public final TextView descriptionText;
    public final SwipeRefreshLayout swipeRefresh;
    public final RecyclerView permitList;

    private ActivityPermitSummaryBinding(FrameLayout rootLayout) {
        this.rootLayout = rootLayout;
        this.headerText = rootLayout.findViewById(R.id.headerText);
        this.descriptionText = rootLayout.findViewById(R.id.descriptionText);
        this.swipeRefresh = rootLayout.findViewById(R.id.swipeRefresh);
        this.permitList = rootLayout.findViewById(R.id.permitList);
    }

    public FrameLayout getRoot() {
        return rootLayout;
    }

    public static ActivityPermitSummaryBinding inflate(LayoutInflater inflater) {
        // With no parent, the inflater ignores layout_ attributes on the root element.
        return new ActivityPermitSummaryBinding((FrameLayout) inflater.inflate(R.layout.activity_permit_summary, null, false));
    }
}
