/*
 * Holds the binder stub classes that the remote map calls when the user interacts with it. Each
 * stub keeps the app-side listener given at construction and forwards the call to it. Any
 * MarkerDelegate passed in is wrapped in a new Marker on every call, so two calls about the same
 * marker give different Marker objects. Views returned by the info window adapter are sent back
 * wrapped in an ObjectWrapper.
 */
package app.sesame;

import com.google.android.gms.maps.model.LatLng;

/**
 * Receiving sides of the map callbacks: each hands the remote call to the app's listener, with
 * markers wrapped.
 */
final class MapListenerStubs {
    private MapListenerStubs() {
    }

    /**
     * Points pass straight through to the listener; no marker is involved.
     */
    static final class MapClick extends BaseStub implements OnMapClickListener {
        private final MapDelegateWrapper.MapClickListener listener;

        MapClick(MapDelegateWrapper.MapClickListener listener) {
            this.listener = listener;
        }

        @Override
        public final void onMapClick(LatLng point) {
            this.listener.onMapClick(point);
        }
    }

    static final class InfoWindowClick extends BaseStub implements OnInfoWindowClickListener {
        private final MapDelegateWrapper.InfoWindowClickListener listener;

        InfoWindowClick(MapDelegateWrapper.InfoWindowClickListener listener) {
            this.listener = listener;
        }

        @Override
        public final void onInfoWindowClick(MarkerDelegate marker) {
            // Marker's constructor rejects a null delegate through Preconditions.checkNotNull, so
            // a null marker from the remote side fails here rather than in the listener.
            this.listener.onInfoWindowClick(new Marker(marker));
        }
    }

    static final class InfoWindow extends BaseStub implements InfoWindowAdapter {
        private final MapDelegateWrapper.InfoWindowAdapter adapter;

        InfoWindow(MapDelegateWrapper.InfoWindowAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public final IObjectWrapper getInfoWindow(MarkerDelegate marker) {
            // Whatever the adapter returns, including null, is wrapped without checks and handed
            // back across the binder.
            return ObjectWrapper.wrap(this.adapter.getInfoWindow(new Marker(marker)));
        }

        @Override
        public final IObjectWrapper getInfoContents(MarkerDelegate marker) {
            return ObjectWrapper.wrap(this.adapter.getInfoContents(new Marker(marker)));
        }
    }

    static final class MarkerDrag extends BaseStub implements OnMarkerDragListener {
        private final MapDelegateWrapper.MarkerDragListener listener;

        MarkerDrag(MapDelegateWrapper.MarkerDragListener listener) {
            this.listener = listener;
        }

        @Override
        public final void onMarkerDragStart(MarkerDelegate marker) {
            this.listener.onMarkerDragStart(new Marker(marker));
        }

        @Override
        public final void onMarkerDrag(MarkerDelegate marker) {
            this.listener.onMarkerDrag(new Marker(marker));
        }

        @Override
        public final void onMarkerDragEnd(MarkerDelegate marker) {
            this.listener.onMarkerDragEnd(new Marker(marker));
        }
    }

    static final class MapLoaded extends BaseStub implements OnMapLoadedCallback {
        private final MapDelegateWrapper.ConnectionCallbacks callbacks;

        MapLoaded(MapDelegateWrapper.ConnectionCallbacks callbacks) {
            this.callbacks = callbacks;
        }

        @Override
        public final void onMapLoaded() {
            // The map finishing loading is reported as the callbacks' onConnected; that is the
            // only call this stub makes on them.
            this.callbacks.onConnected();
        }
    }
}
