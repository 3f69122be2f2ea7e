// Stand-in for Google Maps' BitmapDescriptor (play-services-maps needs Google Play services on a device, which
// does not run here): the image of a marker, made by BitmapDescriptorFactory.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
