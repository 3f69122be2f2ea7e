/*
 * Plain JUnit checks, run without Robolectric, that LuhnCheck accepts numbers with a valid check
 * sum and rejects them when one digit changes or two adjacent digits swap.
 */
package app.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LuhnCheckTest {

    @Test
    public void acceptsNumbersWhoseLuhnSumIsAMultipleOfTen() {
        assertTrue(LuhnCheck.isValid("4111111111111111"));
        assertTrue(LuhnCheck.isValid("5555555555554444"));
        assertTrue(LuhnCheck.isValid("79927398713"));
    }

    @Test
    public void rejectsNumbersWithOneWrongDigitOrSwappedDigits() {
        // The last digit is changed from 1 to 2.
        assertFalse(LuhnCheck.isValid("4111111111111112"));
        // The last two digits are swapped.
        assertFalse(LuhnCheck.isValid("79927398731"));
    }
}
