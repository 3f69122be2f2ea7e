/*
 * Shows the password rules as checkboxes and ticks them as the user's input is checked against
 * server settings. checkInput ticks the uppercase, lowercase, digit and symbol boxes by regex and
 * the length box by the minimum-length test. The password then passes only if the length is met
 * and the count of ticked class boxes reaches `requiredCharTypes`. The boxes serve as both the
 * display and the input to that count, so they must be updated before counting; both public
 * methods need onCreateView to have run first.
 */
package com.obratra.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.obratra.android.R;
import com.obratra.android.io.Response.ServerSettingsResponse;
import com.obratra.android.util.CustomCheckBox;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class PasswordCriteriaFragment extends Fragment {

    public static final String TAG = "PasswordCriteriaFragment";

    /**
     * Lets a whole-string match succeed when the class appears anywhere, e.g. "[A-Z]" becomes
     * ".*[A-Z].*".
     */
    public static final String REGEX_FORMAT_ANY = ".*%s.*";
    /**
     * These classes are ASCII only, so a letter such as "É" ticks neither the uppercase nor the
     * lowercase box.
     */
    public static final String REGEX_UPPERCASE = "[A-Z]";
    public static final String REGEX_LOWERCASE = "[a-z]";
    public static final String REGEX_DIGITS = "[0-9]";

    private CustomCheckBox lengthCheckbox = null;
    private CustomCheckBox uppercaseCheckbox = null;
    private CustomCheckBox lowercaseCheckbox = null;
    private CustomCheckBox numberCheckbox = null;
    private CustomCheckBox symbolCheckbox = null;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_password_criteria, null);
        lengthCheckbox = (CustomCheckBox) view.findViewById(R.id.criteria_length);
        uppercaseCheckbox = (CustomCheckBox) view.findViewById(R.id.criteria_uppercase);
        lowercaseCheckbox = (CustomCheckBox) view.findViewById(R.id.criteria_lowercase);
        numberCheckbox = (CustomCheckBox) view.findViewById(R.id.criteria_number);
        symbolCheckbox = (CustomCheckBox) view.findViewById(R.id.criteria_symbol);
        return view;
    }

    public void displayServerSettings(ServerSettingsResponse serverSettings) {
        if (lengthCheckbox != null) {
            // The minimum length from the settings is put into the label's format string.
            lengthCheckbox.setText(getString(R.string.label_password_length, serverSettings.passwordLength));
        }
        if (uppercaseCheckbox != null) {
            uppercaseCheckbox.setText(getString(R.string.label_criteria_uppercase));
        }
        if (lowercaseCheckbox != null) {
            lowercaseCheckbox.setText(getString(R.string.label_criteria_lowercase));
        }
        if (numberCheckbox != null) {
            numberCheckbox.setText(getString(R.string.label_criteria_numbers));
        }
        if (symbolCheckbox != null) {
            symbolCheckbox.setText(getString(R.string.label_criteria_symbols));
        }
    }


    /*
     * <b>checkInput</b></br>
     * Takes the provided string and confirms the password criteria masks based on the provided settings
     *
     * @param string The password provided by the user
     * @param settings The regex masks, provided by the server.
     * @return True if all rules were passed.
     */
    public boolean checkInput(String string, ServerSettingsResponse settings) {
        // Null settings fail at once, leaving the checkboxes unchanged.
        if (settings == null) return false;
        if (uppercaseCheckbox != null) {
            uppercaseCheckbox.setChecked(matchesPattern(string, REGEX_UPPERCASE));
        }
        if (lowercaseCheckbox != null) {
            lowercaseCheckbox.setChecked(matchesPattern(string, REGEX_LOWERCASE));
        }
        if (numberCheckbox != null) {
            numberCheckbox.setChecked(matchesPattern(string, REGEX_DIGITS));
        }
        if (symbolCheckbox != null) {
            // The symbol class comes from the server and is inserted into the wrapper unescaped,
            // so it must be a valid regex fragment.
            symbolCheckbox.setChecked(matchesPattern(string, settings.symbolsRegEx));
        }
        boolean requiredCriteriaPassed = checkRequiredCriteria(string, settings);
        if (lengthCheckbox != null) {
            // The length box shows only the length test, not the overall result.
            lengthCheckbox.setChecked(requiredCriteriaPassed);
        }
        // Example with passwordLength 8 and requiredCharTypes 3: "Abcdefg1" has length 8 and ticks
        // upper, lower and digit, 3 ≥ 3, true; "abcdefgh" ticks only lower, 1 < 3, false.
        if (!requiredCriteriaPassed) return false;
        else return checkOptionalCriteria(settings);
    }

    private boolean checkOptionalCriteria(ServerSettingsResponse serverSettings) {
        // Counts the states that checkInput just set instead of testing the string again, so on
        // its own it reflects the last check.
        return kotlin.collections.CollectionsKt.listOf(uppercaseCheckbox, lowercaseCheckbox, numberCheckbox, symbolCheckbox)
                .stream()
                .filter(CustomCheckBox::isChecked)
                .count() >= serverSettings.requiredCharTypes;
    }

    private boolean checkRequiredCriteria(String string, ServerSettingsResponse serverSettings) {
        try {
            // A failure here, such as a null password, falls through and returns false.
            return string.length() >= serverSettings.passwordLength;
        } catch (Exception e) {
            Class clazz = e.getClass();
            String cause = clazz.toString();
        }
        return false;
    }

    private boolean matchesPattern(String string, String regex) {
        try {
            // The pattern is compiled on every call; matches() needs the whole string to fit,
            // hence the ".*" wrapper.
            Pattern pattern = Pattern.compile(String.format(REGEX_FORMAT_ANY, regex));
            Matcher matcher = pattern.matcher(string);
            return matcher.matches();
        } catch (PatternSyntaxException pe) {
            //TODO: Log regex syntax exception
        } catch (Exception e) {
            Class clazz = e.getClass();
            String cause = clazz.toString();
        }
        // Any regex or matching error gives false, so the related box stays unticked.
        return false;
    }
}
