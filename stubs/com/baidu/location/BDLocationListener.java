// Stand-in for the Baidu location SDK's listener: LocationClient hands it the phone's position.
package com.baidu.location;

public interface BDLocationListener {
    void onReceiveLocation(BDLocation location);
}
