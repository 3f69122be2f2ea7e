/*
 * Serializable host whose setContents switches the displayed settings page to one of the
 * SettingsPage values.
 */
package callback;

import java.io.Serializable;

public interface SettingsHost extends Serializable {
    enum SettingsPage
    {
        SettingsList,
        DefaultView,
        DefaultLanguage,
        DefaultTheme,
        DefaultPayment,
        DefaultVehicle
    }

    void setContents(SettingsPage page);

}
