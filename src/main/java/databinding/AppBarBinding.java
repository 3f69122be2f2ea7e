package databinding;

import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.appbar.AppBarLayout;
import com.obratra.android.R;

/** View binding of layout app_bar (written by hand, as a binding generator would make it). */
public final class AppBarBinding {
    private final AppBarLayout rootView;
    public final Toolbar toolbar;

    private AppBarBinding(AppBarLayout rootView) {
        this.rootView = rootView;
        this.toolbar = rootView.findViewById(R.id.toolbar);
    }

    public AppBarLayout getRoot() {
        return rootView;
    }

    public static AppBarBinding bind(View rootView) {
        return new AppBarBinding((AppBarLayout) rootView);
    }
}
