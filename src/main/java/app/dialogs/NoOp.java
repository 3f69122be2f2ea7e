/*
 * Holds a static method whose body does nothing when called.
 */
package app.dialogs;

public abstract class NoOp {

    public static void noop() {

    }
}
