// Stand-in for Google Maps (com.google.android.gms.maps): the real library draws only with Google Play
// services on a phone. It keeps what the app sets so that a run can read it back.
package com.google.android.gms.maps.model;

public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
