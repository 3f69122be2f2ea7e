/*
 * Contract for moving between the login, forgotten-password, password-change and default screens,
 * where several calls carry the Fragment to return to afterwards.
 */
package callback;

import androidx.fragment.app.Fragment;

public interface NavigationController {
    void showForgottenPassword(Fragment returnFragment, String username);
    void returnAfterLogin(Fragment returnFragment);
    void showChangePassword(Fragment returnFragment);

    void logout();

    void returnAfterPasswordChange(Fragment returnFragment);
    void onLoggedIn();
    void showLogin();
    void showDefaultScreen();
}
