/*
 * Returns value when it is not null, otherwise the supplier's result; both the supplier and its
 * result must be non-null.
 */
package app.dialogs;

import java.util.Objects;
import java.util.function.Supplier;

public abstract class NullableUtils {

    public static Object orElseGet(Object value, final Supplier supplier) {
        if (value != null) {
            return value;
        }

        // The supplier is checked only when value is null, so a null supplier fails only then.
        Objects.requireNonNull(supplier, "supplier");
        Object supplied = supplier.get();
        Objects.requireNonNull(supplied, "supplier.get()");
        return supplied;
    }
}
