package callback;

public interface ValueListener {
    void showError(String message);

    void setLoading(boolean isLoading);
}
