/*
 * Inflates the web activity layout, binds the nested app bar through AppBarBinding and finds the
 * WebView. The root must be a LinearLayout, and the view with id appBar an AppBarLayout, or a cast
 * throws ClassCastException.
 */
package databinding;

import android.view.LayoutInflater;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.obratra.android.R;

/** View binding of layout web_activity (written by hand, as a binding generator would make it). */
public final class WebActivityBinding {
    public final LinearLayout root;
    public final AppBarBinding appBar;
    public final WebView webView;

    private WebActivityBinding(LinearLayout root) {
        this.root = root;
        this.appBar = AppBarBinding.bind(root.findViewById(R.id.appBar));
        this.webView = root.findViewById(R.id.webView);
    }

    public LinearLayout getRoot() {
        return root;
    }

    public static WebActivityBinding inflate(LayoutInflater inflater) {
        return new WebActivityBinding((LinearLayout) inflater.inflate(R.layout.web_activity, null, false));
    }
}
