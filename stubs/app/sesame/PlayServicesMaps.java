// Stands in for Google Play services' maps module (a renderer, not rebuilt: a plain stand-in), reached
// through com.google.android.gms.maps.internal.CreatorImpl: the map is an empty frame that draws no tiles
// and keeps its camera target, markers and circles; it shows "Google map", and a tap on it picks the point at its centre (the phone's
// place until the camera moves); a marker's info window, once shown, is the view the app's InfoWindowAdapter
// gives, put on the map, and a tap on it is the info-window click.
package app.sesame;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class PlayServicesMaps implements ModuleContext {
    @Override
    public IBinder asBinder() {
        return null;
    }

    @Override
    public CameraUpdateDelegate getFactory() {
        return new CameraUpdateDelegate() {
            @Override
            public IObjectWrapper newLatLng(LatLng latLng) {
                return ObjectWrapper.wrap(latLng);
            }

            @Override
            public IObjectWrapper newLatLngZoom(LatLng latLng, float zoom) {
                // The zoom is dropped, so the update carries only the point and moveCamera sets
                // just the target, whereas a real zoom update also changes the camera's zoom.
                return ObjectWrapper.wrap(latLng);
            }

            @Override
            public IBinder asBinder() {
                return null;
            }
        };
    }

    @Override
    public FactoryHandle getFactoryHandle() {
        return new FactoryHandle() {
            @Override
            public IObjectWrapper fromBitmap(Bitmap bitmap) {
                return ObjectWrapper.wrap(bitmap);
            }

            @Override
            public IBinder asBinder() {
                return null;
            }
        };
    }

    @Override
    public MapFragmentDelegate newMapFragmentDelegate(IObjectWrapper activity) {
        return new Fragment();
    }

    /** The map fragment's part: its view is the map, handed to the app once it is made. */
    static final class Fragment implements MapFragmentDelegate {
        private Map map;

        @Override
        public IObjectWrapper onCreateView(IObjectWrapper inflater, IObjectWrapper container, Bundle savedInstanceState) {
            map = new Map(((LayoutInflater) ObjectWrapper.unwrap(inflater)).getContext());
            return ObjectWrapper.wrap(map.view);
        }

        @Override
        public void getMapAsync(final MapReadyCallbackWrapper callback) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onMapReady(map);
                }
            });
        }

        @Override
        public void onInflate(IObjectWrapper activity, GoogleMapOptions options, Bundle savedInstanceState) {
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
        }

        @Override
        public void onStart() {
        }

        @Override
        public void onResume() {
        }

        @Override
        public void onPause() {
        }

        @Override
        public void onStop() {
        }

        @Override
        public void onDestroyView() {
        }

        @Override
        public void onDestroy() {
        }

        @Override
        public void onLowMemory() {
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }

    static final class Map implements GoogleMapDelegate {
        final FrameLayout view;
        LatLng target;
        private InfoWindowAdapter infoWindowAdapter;
        private OnInfoWindowClickListener infoWindowClickListener;

        private OnMapClickListener mapClickListener;

        Map(final Context context) {
            view = new FrameLayout(context);
            // drawn as its name only; a tap on it picks the point under the camera's centre, the phone's own place
            // until the camera moves
            android.widget.TextView surface = new android.widget.TextView(context);
            surface.setText("Google map");
            view.addView(surface);
            surface.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    android.location.Location here = ((android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                            .getLastKnownLocation(android.location.LocationManager.GPS_PROVIDER);
                    // A tap reports the camera target, or else the last GPS fix, or nothing if
                    // neither exists, unlike Google Maps, where the map-click listener gets the
                    // point that was touched.
                    LatLng point = target != null ? target : here != null ? new LatLng(here.getLatitude(), here.getLongitude()) : null;
                    try {
                        if (mapClickListener != null && point != null) {
                            mapClickListener.onMapClick(point);
                        }
                    } catch (android.os.RemoteException e) {
                        throw new IllegalStateException(e);
                    }
                }
            });
        }

        @Override
        public MarkerDelegate addMarker(MarkerOptions options) {
            // Only the position is kept from the options; the title, snippet, icon and other
            // settings a real marker keeps are dropped.
            return new Marker(this, options.getPosition());
        }

        @Override
        public CircleDelegate addCircle(CircleOptions options) {
            // The circle ignores its centre and visibility and draws nothing, whereas a real
            // circle is drawn on the map and follows both.
            return new CircleDelegate() {
                @Override
                public void setCenter(LatLng center) {
                }

                @Override
                public void setVisible(boolean visible) {
                }

                @Override
                public IBinder asBinder() {
                    return null;
                }
            };
        }

        @Override
        public void moveCamera(IObjectWrapper update) {
            target = ObjectWrapper.unwrap(update);
        }

        @Override
        public UiSettingsDelegate getUiSettings() {
            return new UiSettingsDelegate() {
                @Override
                public void setAllGesturesEnabled(boolean enabled) {
                }

                @Override
                public void setCompassEnabled(boolean enabled) {
                }

                @Override
                public IBinder asBinder() {
                    return null;
                }
            };
        }

        @Override
        public void setInfoWindowAdapter(InfoWindowAdapter infoWindowAdapter) {
            this.infoWindowAdapter = infoWindowAdapter;
        }

        @Override
        public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
            this.infoWindowClickListener = listener;
        }

        @Override
        public void setMyLocationEnabled(boolean enabled) {
        }

        @Override
        public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        }

        @Override
        public void setOnMapClickListener(OnMapClickListener listener) {
            this.mapClickListener = listener;
        }

        @Override
        public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        }

        @Override
        public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        }

        @Override
        public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
            // nothing to draw: the map has loaded once it is laid out
            if (callback != null) {
                // Loading is reported on the view's next post, not after tiles are rendered as in
                // Google Maps.
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            callback.onMapLoaded();
                        } catch (android.os.RemoteException e) {
                            throw new IllegalStateException(e);
                        }
                    }
                });
            }
        }

        @Override
        public void setPadding(int left, int top, int right, int bottom) {
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }

    static final class Marker implements MarkerDelegate {
        private final Map map;
        private LatLng position;
        private View infoWindow;

        Marker(Map map, LatLng position) {
            this.map = map;
            this.position = position;
        }

        @Override
        public int getZIndex() {
            // Always 0 in this stub, while a real marker gives the z-index set in its options or
            // later.
            return 0;
        }

        @Override
        public void setPosition(LatLng latLng) {
            position = latLng;
        }

        @Override
        public LatLng getPosition() {
            return position;
        }

        @Override
        public boolean isEqualTo(MarkerDelegate other) {
            return other == this;
        }

        @Override
        public void showInfoWindow() {
            hideInfoWindow();
            if (map.infoWindowAdapter == null) {
                return;
            }
            try {
                IObjectWrapper window = map.infoWindowAdapter.getInfoWindow(this);
                infoWindow = window != null ? (View) ObjectWrapper.unwrap(window) : null;
                if (infoWindow == null) {
                    IObjectWrapper contents = map.infoWindowAdapter.getInfoContents(this);
                    infoWindow = contents != null ? (View) ObjectWrapper.unwrap(contents) : null;
                }
            } catch (android.os.RemoteException e) {
                throw new IllegalStateException(e);
            }
            if (infoWindow != null) {
                infoWindow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            if (map.infoWindowClickListener != null) {
                                map.infoWindowClickListener.onInfoWindowClick(Marker.this);
                            }
                        } catch (android.os.RemoteException e) {
                            throw new IllegalStateException(e);
                        }
                    }
                });
                map.view.addView(infoWindow);
            }
        }

        @Override
        public void hideInfoWindow() {
            if (infoWindow != null) {
                map.view.removeView(infoWindow);
                infoWindow = null;
            }
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
