/*
 * Request body for a change to a stay's permit. changeType is a plain String, so set it from a
 * ChangeType's getValue(); changeDetails carries any extra strings.
 */
package com.obratra.android.io.Request;

public class PermitChange extends StandardRequest {

    public enum ChangeType {
        ACTIVE_VEHICLE("ACTIVEVEHICLE"),
        VEHICLES("VEHICLES"),
        CANCEL_VISITOR("CANCELVISITOR");

        private final String value;

        ChangeType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public int stayId = 0;
    public String changeType = "";
    public String[] changeDetails = null;

}
