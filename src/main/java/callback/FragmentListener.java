/*
 * Callback that hands its implementer the Fragment passed to onFragmentChanged.
 */
package callback;

import androidx.fragment.app.Fragment;

public interface FragmentListener {
    void onFragmentChanged(Fragment fragment);
}
