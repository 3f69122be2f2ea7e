/*
 * Holds one fixed integer resource id, assigned once in a static initializer.
 */
package resources;

public abstract class DimenResource {

   public static final int resourceId;

   static {
      resourceId = 2131165282;
   }
}
