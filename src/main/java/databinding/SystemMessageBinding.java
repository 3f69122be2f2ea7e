/*
 * Inflates the system message layout without a parent and keeps its root and the RecyclerView
 * found by id. The root must be a ConstraintLayout or the cast throws ClassCastException. If the
 * layout has no recyclerView id, that field is null.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.obratra.android.R;

/** View binding of layout system_message (written by hand, as a binding generator would make it). */
public final class SystemMessageBinding {
    private final ConstraintLayout rootView;
    public final RecyclerView recyclerView;

    private SystemMessageBinding(ConstraintLayout rootView) {
        this.rootView = rootView;
        this.recyclerView = rootView.findViewById(R.id.recyclerView);
    }

    public ConstraintLayout getRoot() {
        return rootView;
    }

    public static SystemMessageBinding inflate(LayoutInflater inflater) {
        View root = inflater.inflate(R.layout.system_message, null, false);
        return new SystemMessageBinding((ConstraintLayout) root);
    }
}
