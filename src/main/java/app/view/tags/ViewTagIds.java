/*
 * Resource ids used as keys for ViewCleaner's per-view flag and holder tags.
 */
package app.view.tags;

import com.obratra.android.R;

public abstract class ViewTagIds {

    public static final int flagTagId = R.id.flagTagId;
    public static final int holderTagId = R.id.holderTagId;
}
