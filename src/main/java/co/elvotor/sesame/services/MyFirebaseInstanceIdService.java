/*
 * When the Firebase token changes, creates the endpoint registrar if it does not yet exist and
 * registers the endpoint again.
 */
package co.elvotor.sesame.services;

import app.sesame.SnsEndpointRegistrar;

public class MyFirebaseInstanceIdService extends com.google.firebase.iid.FirebaseInstanceIdService {

    @Override
    public final void onTokenRefresh() {
        super.onTokenRefresh();
        if (SnsEndpointRegistrar.instance == null) {
            SnsEndpointRegistrar.instance = new SnsEndpointRegistrar();
        }
        SnsEndpointRegistrar.instance.registerEndpoint();
    }
}
