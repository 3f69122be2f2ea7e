/*
 * Builds an ongoing notification for an ActiveItem that stays after being tapped: the title is the
 * item's formatted end date, the text joins the vehicle registration and the location name, and
 * the notification times out at the stay's end. All configuration runs from the constructor, so
 * build() can be called straight away.
 */
package notifications;

import android.app.Notification;
import android.content.Context;

import com.obratra.android.R;
import com.obratra.android.objects.ActiveItem;
import com.obratra.android.objects.Vehicle;

import java.util.Calendar;

public class ActiveStayNotificationBuilder extends Notification.Builder {
    private ActiveItem activeItem;
    private String channelId;
    private Context context;

    public ActiveStayNotificationBuilder(Context context, ActiveItem activeItem, String channelId) {
        // Uses the channel-aware Notification.Builder constructor, which exists from API 26.
        super(context, channelId);
        this.context = context;
        this.activeItem = activeItem;
        this.channelId = channelId;
        configure();
    }

    private void configure() {
        setChannelId(channelId);
        setSmallIcon(R.drawable.ic_notification);
        setContentTitle(activeItem.getEndDateFormatted(context));
        setOngoing(true);
        setOnlyAlertOnce(true);
        setAutoCancel(false);

        String contentText = "";

        // Uses the Vehicle's VRM when there is one, otherwise the first entry of vehicles; any
        // exception, such as a null or empty vehicles array, leaves the text empty.
        try
        {
            Vehicle vehicle = activeItem.vehicle;
            if(vehicle == null)
                contentText = activeItem.vehicles[0];
            else
                contentText = vehicle.VRM;
        }catch (Exception e)
        {
            contentText = "";
        }

        // When a vehicle part exists the location name follows a comma, so VRM "X1" and name "Y"
        // give "X1, Y"; otherwise the name stands alone.
        if(activeItem.location != null) {
            if (!contentText.isEmpty())
                contentText += String.format(", %s", activeItem.location.locationName);
            else
                contentText += activeItem.location.locationName;
        }
        // When both parts are empty, no content text is set at all.
        if(!contentText.isEmpty()) setContentText(contentText);
        // The timeout is the number of milliseconds from now until dateTimeEndStay, so the system
        // removes the notification at the stay's end; an end time that has already passed gives
        // zero or a negative duration.
        Calendar endTime = Calendar.getInstance();
        endTime.setTime(activeItem.dateTimeEndStay);
        setTimeoutAfter(endTime.getTimeInMillis() - Calendar.getInstance().getTimeInMillis());
    }

}
