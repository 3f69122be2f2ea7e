package callback;

public interface PositionListener {
    void onPositionChanged(int percentage);
    void onPositionSettled(int percentage);
    void onDismiss();
}
