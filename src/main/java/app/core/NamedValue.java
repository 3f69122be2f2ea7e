/*
 * Pairs a name with an arbitrary value; toString yields just the name.
 */
package app.core;

public class NamedValue {
    public String name;
    public Object value;

    public NamedValue(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public String toString() {
        return name;
    }
}
