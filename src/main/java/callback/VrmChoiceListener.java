/*
 * Callback that receives the VRM string the user chose.
 */
package callback;

public interface VrmChoiceListener {
    void onVrmChosen(String vrm);
}
