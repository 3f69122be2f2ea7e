/*
 * Groups four fixed integer constants as static fields of an abstract class, read without creating
 * an instance.
 */
package styles;

public abstract class StyleIds
{
    public static final int firstStyle = 2131951834;
    public static final int secondStyle = 2131952202;
    public static final int thirdStyle = 2131952214;
    public static final int fourthStyle = 2131952215;
}
