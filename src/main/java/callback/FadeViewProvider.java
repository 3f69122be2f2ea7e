package callback;

import android.view.View;

/**
 * Supplies the view that should be faded.
 */
public interface FadeViewProvider {

    View getFadeView();
}
