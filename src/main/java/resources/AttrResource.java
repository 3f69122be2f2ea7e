/*
 * Holds one fixed integer resource id, assigned once in a static initializer.
 */
package resources;

public abstract class AttrResource {

   public static final int resourceId;

   static {
      resourceId = 2130968990;
   }
}
