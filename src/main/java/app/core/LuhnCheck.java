/*
 * Applies the Luhn checksum, doubling every second digit from the right. An empty string passes,
 * and a non-digit throws NumberFormatException.
 */
package app.core;

public abstract class LuhnCheck {
    public static boolean isValid(String cardNumber) {
        int sum = 0;
        boolean alternate = false;
        for (int i = cardNumber.length() - 1; i >= 0; i--) {
            int n = Integer.parseInt(cardNumber.substring(i, i + 1));
            if (alternate) {
                n *= 2;
                if (n > 9) {
                    // This folds a doubled digit into one: 8 doubles to 16, which gives 6 + 1 = 7.
                    n = (n % 10) + 1;
                }
            }
            sum += n;
            alternate = !alternate;
        }
        return (sum % 10 == 0);
    }
}
