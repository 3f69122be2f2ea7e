package callback;

public interface StayEventListener {
    void onStayCreated(int stayId, boolean suspend, String paymentReference);
    void onFavouriteChanged();
    void onLocationInformationClosed();
}
