/*
 * When Firebase issues a new instance token, the device is registered again through RestHelper
 * using the application context.
 */
package co.fenlero.passenger.services;

import co.fenlero.passenger.utils.RestHelper;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class InstanceIDService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        RestHelper.get().registerDevice(getApplicationContext());
    }
}
