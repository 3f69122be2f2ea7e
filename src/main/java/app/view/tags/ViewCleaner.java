/*
 * Walks the children of a view or view group and runs the TagHolder stored under a resource-id tag
 * on each child. The first time a child is seen, an empty holder is created and attached to it.
 * setFlag stores a separate Boolean tag on a view under its own id.
 */
package app.view.tags;

import app.view.GroupChildren;
import app.view.ViewChildren;

import android.view.View;
import android.view.ViewGroup;

import kotlin.jvm.internal.Intrinsics;

import java.util.Iterator;

public abstract class ViewCleaner {

    private static final int holderKey = ViewTagIds.holderTagId;
    private static final int flagKey = ViewTagIds.flagTagId;

    /**
     * Creates the holder on first use and stores it on the view, so later calls for the same view
     * return that instance.
     */
    private static final TagHolder getHolder(View view) {

        TagHolder holder = (TagHolder)view.getTag(holderKey);
        if (holder == null) {
            holder = new TagHolder();
            view.setTag(holderKey, holder);
        }

        return holder;
    }

    public static final void setFlag(View view, boolean flag) {
        Intrinsics.checkNotNullParameter(view, "<this>");

        view.setTag(flagKey, Boolean.valueOf(flag));
    }

    public static final void clearChildren(View container) {
        Intrinsics.checkNotNullParameter(container, "<this>");

        // ViewChildren.childrenOf supplies the children here; clearGroupChildren does the same
        // through GroupChildren.
        for (Iterator iterator = ViewChildren.childrenOf(container).iterator(); iterator.hasNext();) {
            final View child = (View)iterator.next();
            final TagHolder holder = getHolder(child);
            holder.runAll();
        }
    }

    public static final void clearGroupChildren(ViewGroup container) {
        Intrinsics.checkNotNullParameter(container, "<this>");

        for (Iterator iterator = GroupChildren.childrenOf(container).iterator(); iterator.hasNext();) {
            final View child = (View)iterator.next();
            final TagHolder holder = getHolder(child);
            holder.runAll();
        }
    }
}
