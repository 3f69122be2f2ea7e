package callback;

import androidx.fragment.app.Fragment;

public interface NavigationController {
    void showFragmentWithTag(Fragment screen, String tag);
    void addFragment(Fragment screen);
    void replaceFragment(Fragment screen);

    void popBackStack();

    void showDialogFragment(Fragment fragment);
    void goBack();
    void clearBackStack();
    void dismissAll();
}
