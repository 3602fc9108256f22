// Stand-in for Google Maps (com.google.android.gms.maps): the real library draws only with Google Play
// services on a phone. It keeps what the app sets so that a run can read it back.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    public final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
