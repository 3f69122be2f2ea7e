package callback;

public interface MessageListener {
    void showMessage(String message);
}
