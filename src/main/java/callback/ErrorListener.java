package callback;

public interface ErrorListener {
    void onError(String message);
}
