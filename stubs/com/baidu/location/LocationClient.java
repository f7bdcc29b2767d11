// Stand-in for the Baidu location SDK's client: the position is Android's own last known location
// (GPS, then network), delivered once per start() on the main thread; with none, or without the
// permission, a failed fix is delivered instead. stop() ends delivery.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

public class LocationClient {
    private final Context context;
    private BDLocationListener listener;
    private boolean started;

    public LocationClient(Context context) {
        this.context = context;
    }

    public void registerLocationListener(BDLocationListener listener) {
        this.listener = listener;
    }

    public void setLocOption(LocationClientOption option) {}

    public void start() {
        started = true;
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location last;
        try {
            last = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (last == null) last = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (SecurityException e) { // location permission not granted: no fix
            last = null;
        }
        final BDLocation location = last == null
                ? new BDLocation(BDLocation.TypeCriteriaException, Double.MIN_VALUE, Double.MIN_VALUE)
                : new BDLocation(LocationManager.GPS_PROVIDER.equals(last.getProvider())
                        ? BDLocation.TypeGpsLocation : BDLocation.TypeNetWorkLocation,
                        last.getLatitude(), last.getLongitude());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (started && listener != null) listener.onReceiveLocation(location);
            }
        });
    }

    public void stop() {
        started = false;
    }
}
