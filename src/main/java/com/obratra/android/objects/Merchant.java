/*
 * Describes a selectable merchant; toString returns description, so anything that displays the
 * object through toString shows that text.
 */
package com.obratra.android.objects;

public class Merchant {
    public String description = "";
    public String details = "";
    public boolean preselect = false;
    public String code = "";
    public boolean isChecked = false;

    @Override
    public String toString() {
        return description;
    }
}
