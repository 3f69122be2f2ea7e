/*
 * Creates launcher shortcuts for a Location that open a web link carrying its location code,
 * either by asking the launcher to pin one or by adding a dynamic shortcut. Both entry points
 * return silently on null input, when pinning is unsupported, or when ShortcutManager is
 * unavailable. Both share buildShortcutInfo, so the shortcuts for a location use the same ID.
 */
package app.core;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.net.Uri;

import com.obratra.android.R;
import com.obratra.android.objects.DeviceInfo;
import com.obratra.android.objects.Location;

import java.util.ArrayList;
import java.util.List;

public abstract class ShortcutHelper {

    public static boolean isPinShortcutSupported(Context context) {

        // Support also requires the STANDARD flavour's name to equal "Eastmere". Otherwise no
        // shortcuts are offered at all, dynamic ones included.
        if (!"Eastmere".equals(DeviceInfo.Flavour.STANDARD.getName())) return false;

        ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
        if (shortcutManager == null) return false;
        return shortcutManager.isRequestPinShortcutSupported();
    }

    public static void requestPinShortcut(Context context, Location location) {
        if (context == null || location == null) return;
        if (!isPinShortcutSupported(context)) return;
        ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
        if (shortcutManager == null) return;
        ShortcutInfo shortcutInfo = buildShortcutInfo(context, location);

        // The result intent is wrapped in an immutable broadcast PendingIntent, whose sender the
        // system fires once the shortcut is pinned.
        Intent pinShortcutIntent = shortcutManager.createShortcutResultIntent(shortcutInfo);

        PendingIntent successCallback = PendingIntent.getBroadcast(context, /* request code */ 0,
                pinShortcutIntent, /* flags */ PendingIntent.FLAG_IMMUTABLE);

        shortcutManager.requestPinShortcut(shortcutInfo,
                successCallback.getIntentSender());
    }

    public static void addDynamicShortcut(Context context, Location location) {
        if (context == null || location == null) return;
        if (!isPinShortcutSupported(context)) return;
        ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
        if (shortcutManager == null) return;
        ShortcutInfo shortcutInfo = buildShortcutInfo(context, location);
        List<ShortcutInfo> shortcuts = new ArrayList<ShortcutInfo>();
        shortcuts.add(shortcutInfo);
        shortcutManager.addDynamicShortcuts(shortcuts);
    }

    private static ShortcutInfo buildShortcutInfo(Context context, Location location) {
        ShortcutInfo.Builder builder = new ShortcutInfo.Builder(context, location.getShortcutID());
        builder.setShortLabel(location.locationName);
        builder.setIcon(Icon.createWithResource(context, R.mipmap.ic_launcher));
        // The link is the fixed prefix followed by the location code, opened with ACTION_VIEW; the
        // shortcut ID comes from getShortcutID.
        String url = String.format("%s%s", "https://link.parkapp.example/park?l=", location.locationCode);
        builder.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        return builder.build();
    }
}
