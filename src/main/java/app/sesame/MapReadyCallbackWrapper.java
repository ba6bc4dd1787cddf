package app.sesame;

/**
 * Receives the remote map once it is ready and hands it to the app's callback, wrapped.
 */
final class MapReadyCallbackWrapper extends BaseStub {
    private final SupportMapFragment.FragmentMapDelegate fragmentDelegate;
    private final MapReadyCallback callback;

    MapReadyCallbackWrapper(SupportMapFragment.FragmentMapDelegate fragmentDelegate, MapReadyCallback callback) {
        this.fragmentDelegate = fragmentDelegate;
        this.callback = callback;
        attachInterface(this, "com.google.android.gms.maps.internal.IOnMapReadyCallback");
    }

    public final void onMapReady(GoogleMapDelegate map) {
        this.callback.onMapReady(new MapDelegateWrapper(map));
    }
}
