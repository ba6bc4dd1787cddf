/*
 * Declares the remote map fragment's binder calls, mirroring the Fragment lifecycle from onInflate
 * through onDestroy, plus onLowMemory and state saving. Every call can throw RemoteException when
 * the binder fails.
 */
package app.sesame;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.maps.GoogleMapOptions;

/**
 * Binder interface of the remote map fragment; it follows the lifecycle of the fragment that
 * shows it.
 */
public interface MapFragmentDelegate extends IInterface {
    void onInflate(IObjectWrapper activity, GoogleMapOptions options, Bundle savedInstanceState) throws RemoteException;

    void onCreate(Bundle savedInstanceState) throws RemoteException;

    /**
     * The inflater and container cross the binder wrapped as IObjectWrapper, and the created view
     * comes back wrapped the same way.
     */
    IObjectWrapper onCreateView(IObjectWrapper inflater, IObjectWrapper container, Bundle savedInstanceState) throws RemoteException;

    void onStart() throws RemoteException;

    void onResume() throws RemoteException;

    void onPause() throws RemoteException;

    void onStop() throws RemoteException;

    void onDestroyView() throws RemoteException;

    void onDestroy() throws RemoteException;

    void onLowMemory() throws RemoteException;

    void onSaveInstanceState(Bundle outState) throws RemoteException;

    /**
     * The map arrives later, through the callback's onMapReady.
     */
    void getMapAsync(MapReadyCallbackWrapper callback) throws RemoteException;
}
