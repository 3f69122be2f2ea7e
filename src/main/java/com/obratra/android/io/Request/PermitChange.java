package com.obratra.android.io.Request;

public class PermitChange extends StandardRequest {

    // The wire values are inferred from the server's other codes (e.g. SUCCESSCHANGEPASSWORD).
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
