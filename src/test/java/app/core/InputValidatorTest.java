/*
 * Plain checks of InputValidator with samples it must accept and samples it must reject, for
 * registration marks, email addresses, phone numbers and mobile numbers.
 */
package app.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InputValidatorTest {

    @Test
    public void acceptsRegistrationMarksOfTwoToSevenLettersAndDigits() {
        // Spaces and lower case are allowed.
        assertTrue(InputValidator.isValidVrm("AB12 CDE"));
        assertTrue(InputValidator.isValidVrm("ab12cde"));
        assertTrue(InputValidator.isValidVrm("A123 BCD"));
        // Two characters with a space, one digit and one letter, are enough.
        assertTrue(InputValidator.isValidVrm("1 A"));
    }

    @Test
    public void rejectsRegistrationMarksWithoutLettersOrDigitsTooLongOrWithSymbols() {
        assertFalse(InputValidator.isValidVrm(""));
        // Letters only are rejected, as are digits only in the next line.
        assertFalse(InputValidator.isValidVrm("ABCDEFG"));
        assertFalse(InputValidator.isValidVrm("1234567"));
        // Eight characters without the space are too many.
        assertFalse(InputValidator.isValidVrm("AB12 CDEF"));
        // A hyphen counts as a symbol.
        assertFalse(InputValidator.isValidVrm("AB-12"));
    }

    @Test
    public void acceptsEmailAddresses() {
        assertTrue(InputValidator.isValidEmail("name@example.com"));
        // A plus tag and several domain labels are allowed.
        assertTrue(InputValidator.isValidEmail("first.last+tag@mail.example.co.uk"));
    }

    @Test
    public void rejectsTextsThatAreNoEmailAddress() {
        assertFalse(InputValidator.isValidEmail(""));
        assertFalse(InputValidator.isValidEmail("name@"));
        assertFalse(InputValidator.isValidEmail("name.example.com"));
        // A space in the local part is rejected.
        assertFalse(InputValidator.isValidEmail("a b@example.com"));
    }

    @Test
    public void acceptsPhoneAndMobileNumbersWrittenWithSpacesDashesOrBrackets() {
        // Spaces, a +44 prefix, brackets and a dash are all accepted.
        assertTrue(InputValidator.isValidPhone("01603 123456"));
        assertTrue(InputValidator.isValidPhone("+44 1603 123456"));
        assertTrue(InputValidator.isValidPhone("(01603) 123-456"));
        // Mobiles pass with a leading 07, a +447 prefix or a 0044 prefix.
        assertTrue(InputValidator.isValidMobile("07700 900123"));
        assertTrue(InputValidator.isValidMobile("+447700900123"));
        assertTrue(InputValidator.isValidMobile("0044 7700 900123"));
    }

    @Test
    public void rejectsShortLongOrLetteredPhoneNumbersAndLandlinesAsMobiles() {
        // Five digits are too short, and the sixteen in the next line too long.
        assertFalse(InputValidator.isValidPhone("12345"));
        assertFalse(InputValidator.isValidPhone("0160312345678901"));
        // A letter among the digits is rejected.
        assertFalse(InputValidator.isValidPhone("01603 12345a"));
        // A landline fails as a mobile, as do ten digits and a 0 kept after +44.
        assertFalse(InputValidator.isValidMobile("01603 123456"));
        assertFalse(InputValidator.isValidMobile("0770090012"));
        assertFalse(InputValidator.isValidMobile("+4407700900123"));
    }
}
