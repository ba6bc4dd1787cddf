/*
 * A support Fragment that hosts a remotely created map and passes its lifecycle on to it. Each
 * lifecycle event goes to LazyMapDelegate, which builds the remote map fragment only once it has
 * both an activity and the listener given to onInitialize. Until then it queues getMapAsync
 * callbacks. FragmentMapDelegate wraps the remote MapFragmentDelegate and passes each lifecycle
 * call through. It copies saved state into a fresh Bundle and back around each call, and turns
 * RemoteException into RuntimeRemoteException. The "MapOptions" key ties the options read from XML
 * in onInflate to what FragmentMapDelegate reads and saves.
 */
package app.sesame;

import android.app.Activity;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.dynamic.LifecycleDelegate;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.model.RuntimeRemoteException;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    public final LazyMapDelegate delegate = new LazyMapDelegate(this);

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        LazyMapDelegate lazyMapDelegate = this.delegate;
        // The stored activity is one of the two conditions createMapIfReady waits for. The map is
        // created here only if the listener from onInitialize has already arrived.
        lazyMapDelegate.activity = activity;
        lazyMapDelegate.createMapIfReady();
    }

    @Override
    public void onInflate(Activity activity, AttributeSet attributeSet, Bundle bundle) {
        // The thread policy is loosened to permit all operations during inflation. The finally
        // block restores it even if inflation throws.
        StrictMode.ThreadPolicy threadPolicy = StrictMode.getThreadPolicy();
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder(threadPolicy).permitAll().build());
        try {
            super.onInflate(activity, attributeSet, bundle);
            LazyMapDelegate lazyMapDelegate = this.delegate;
            lazyMapDelegate.activity = activity;
            lazyMapDelegate.createMapIfReady();
            // Options come from the layout's XML attributes and go into a Bundle under
            // "MapOptions", the key FragmentMapDelegate.onInflate reads them back from.
            GoogleMapOptions options = GoogleMapOptions.createFromAttributes(activity, attributeSet);
            Bundle optionsBundle = new Bundle();
            optionsBundle.putParcelable("MapOptions", options);
            this.delegate.attach(activity, optionsBundle, bundle);
        } finally {
            StrictMode.setThreadPolicy(threadPolicy);
        }
    }

    @Override
    public void onLowMemory() {
        // Passed on to the map once it exists.
        if (this.delegate.getDelegate() != null) {
            this.delegate.getDelegate().onLowMemory();
        }
        super.onLowMemory();
    }

    @Override
    public void setArguments(Bundle bundle) {
        super.setArguments(bundle);
    }

    @Override
    public void onResume() {
        this.delegate.resume();
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        this.delegate.start();
    }

    @Override
    public void onStop() {
        this.delegate.stop();
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        if (bundle != null) {
            // Gives the Bundle this class's loader for unmarshalling parcelables stored in it.
            bundle.setClassLoader(SupportMapFragment.class.getClassLoader());
        }
        super.onSaveInstanceState(bundle);
        this.delegate.saveState(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View createView = this.delegate.createView(layoutInflater, viewGroup, bundle);
        // The map view is made clickable so it handles touch events itself rather than passing
        // them to views behind it.
        createView.setClickable(true);
        return createView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.delegate.destroy();
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        if (bundle != null) {
            // Same class loader setup as in onSaveInstanceState, done before super reads the
            // bundle.
            bundle.setClassLoader(SupportMapFragment.class.getClassLoader());
        }
        super.onActivityCreated(bundle);
    }

    @Override
    public void onPause() {
        this.delegate.pause();
        super.onPause();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.delegate.onCreate(bundle);
    }

    @Override
    public void onDestroyView() {
        this.delegate.onDestroyView();
        super.onDestroyView();
    }

    public void getMapAsync(MapReadyCallback callback) {
        this.delegate.getMapAsync(callback);
    }

    /**
     * Lazily creates the remote map and holds the queued callbacks. The activity comes from the
     * fragment's onAttach or onInflate and the listener from onInitialize, and creation waits for
     * both.
     */
    public static final class LazyMapDelegate extends DelegateHost<FragmentMapDelegate> {
        /**
         * Listener handed over in onInitialize. createMapIfReady passes it the new
         * FragmentMapDelegate.
         */
        private ResultCallback3<FragmentMapDelegate> pendingCallback;
        Activity activity;
        /**
         * Holds the MapReadyCallbacks given before the map exists. It is emptied once they have
         * been sent on to the remote map.
         */
        public final List<MapReadyCallback> callbacks = new ArrayList<>();
        private final Fragment fragment;

        // Creates the remote map fragment once both the activity and the listener are known,
        // then hands over the callbacks queued until then.
        final void createMapIfReady() {
            // Because of the getDelegate() == null check, this does nothing once a delegate
            // exists, so it can be called from onAttach, onInflate and onInitialize alike.
            if (this.activity != null && this.pendingCallback != null && getDelegate() == null) {
                try {
                    MapsInitializer2.initialize(this.activity);
                    MapFragmentDelegate mapFragmentDelegate = CreatorLoader.getCreator(this.activity).newMapFragmentDelegate(ObjectWrapper.wrap(this.activity));
                    // If the creator returns no fragment delegate, nothing is stored and the queue
                    // is kept, so a later call can try again.
                    if (mapFragmentDelegate == null) {
                        return;
                    }
                    // The loop below reads getDelegate() right after this call, so it relies on
                    // the listener having stored the new FragmentMapDelegate by then.
                    this.pendingCallback.onResult(new FragmentMapDelegate(this.fragment, mapFragmentDelegate));
                    for (MapReadyCallback mapReadyCallback : this.callbacks) {
                        FragmentMapDelegate fragmentMapDelegate = getDelegate();
                        try {
                            fragmentMapDelegate.delegate.getMapAsync(new MapReadyCallbackWrapper(fragmentMapDelegate, mapReadyCallback));
                        } catch (RemoteException e) {
                            throw new RuntimeRemoteException(e);
                        }
                    }
                    // Clearing after the loop keeps a callback from being sent twice. If a
                    // RemoteException escapes mid-loop, the queue is left uncleared.
                    this.callbacks.clear();
                } catch (RemoteException e) {
                    throw new RuntimeRemoteException(e);
                } catch (GooglePlayServicesNotAvailableException unused) {
                    // Without Play services the map is simply not created.
                }
            }
        }

        @Override
        public final void onInitialize(ResultCallback3<FragmentMapDelegate> listener) {
            // Storing the listener meets the second condition of createMapIfReady, which is then
            // retried.
            this.pendingCallback = listener;
            createMapIfReady();
        }

        LazyMapDelegate(Fragment fragment) {
            this.fragment = fragment;
        }

        /** Hands the map to the callback once it exists; until then the callback waits in the queue. */
        public final void getMapAsync(MapReadyCallback callback) {
            FragmentMapDelegate fragmentMapDelegate = getDelegate();
            // Before the map exists, the callback is queued for createMapIfReady to dispatch.
            // Afterwards it goes straight to the remote getMapAsync, wrapped together with the
            // delegate.
            if (fragmentMapDelegate == null) {
                this.callbacks.add(callback);
                return;
            }
            try {
                fragmentMapDelegate.delegate.getMapAsync(new MapReadyCallbackWrapper(fragmentMapDelegate, callback));
            } catch (RemoteException e) {
                throw new RuntimeRemoteException(e);
            }
        }
    }

    /**
     * Adapts the remote MapFragmentDelegate to LifecycleDelegate. Each call is passed through, and
     * Bundles are copied into a fresh one before the remote call and back after it.
     * RemoteException becomes the unchecked RuntimeRemoteException.
     */
    public static final class FragmentMapDelegate implements LifecycleDelegate {
        public final MapFragmentDelegate delegate;
        private final Fragment fragment;

        public FragmentMapDelegate(Fragment fragment, MapFragmentDelegate mapFragmentDelegate) {
            this.delegate = Preconditions.checkNotNull(mapFragmentDelegate);
            this.fragment = Preconditions.checkNotNull(fragment);
        }

        @Override
        public final void onPause() {
            try {
                this.delegate.onPause();
            } catch (RemoteException e) {
                throw new RuntimeRemoteException(e);
            }
        }

        @Override
        public final void onResume() {
            try {
                this.delegate.onResume();
            } catch (RemoteException e) {
                throw new RuntimeRemoteException(e);
            }
        }

        @Override
        public final void onStart() {
            try {
                this.delegate.onStart();
            } catch (RemoteException e) {
                throw new RuntimeRemoteException(e);
            }
        }

        @Override
        public final void onSaveInstanceState(Bundle bundle) {
            try {
                // State goes to the remote side in a fresh Bundle, which also carries the
                // fragment's "MapOptions" argument if present. Whatever the remote side writes is
                // copied back into the caller's bundle.
                Bundle remoteState = new Bundle();
                BundleUtil.copyBundle(bundle, remoteState);
                Bundle arguments = this.fragment.getArguments();
                if (arguments != null && arguments.containsKey("MapOptions")) {
                    BundleUtil.putParcelable(remoteState, "MapOptions", arguments.getParcelable("MapOptions"));
                }
                this.delegate.onSaveInstanceState(remoteState);
                BundleUtil.copyBundle(remoteState, bundle);
            } catch (RemoteException e) {
                throw new RuntimeRemoteException(e);
            }
        }

        @Override
        public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
            try {
                Bundle remoteState = new Bundle();
                BundleUtil.copyBundle(bundle, remoteState);
                // The remote side returns the view wrapped. Any state it changed is copied back
                // first, and unwrapping then gives the View the fragment shows.
                IObjectWrapper viewWrapper = this.delegate.onCreateView(ObjectWrapper.wrap(layoutInflater), ObjectWrapper.wrap(viewGroup), remoteState);
                BundleUtil.copyBundle(remoteState, bundle);
                return (View) ObjectWrapper.unwrap(viewWrapper);
            } catch (RemoteException e) {
                throw new RuntimeRemoteException(e);
            }
        }

        @Override
        public final void onStop() {
            try {
                this.delegate.onStop();
            } catch (RemoteException e) {
                throw new RuntimeRemoteException(e);
            }
        }

        @Override
        public final void onInflate(Activity activity, Bundle attributes, Bundle savedInstanceState) {
            // The key matches the one SupportMapFragment.onInflate uses when building its options
            // bundle. Bundle.getParcelable gives null for a missing key, and that null is passed
            // on as is.
            GoogleMapOptions googleMapOptions = (GoogleMapOptions) attributes.getParcelable("MapOptions");
            try {
                Bundle remoteState = new Bundle();
                BundleUtil.copyBundle(savedInstanceState, remoteState);
                this.delegate.onInflate(ObjectWrapper.wrap(activity), googleMapOptions, remoteState);
                BundleUtil.copyBundle(remoteState, savedInstanceState);
            } catch (RemoteException e) {
                throw new RuntimeRemoteException(e);
            }
        }

        @Override
        public final void onCreate(Bundle bundle) {
            try {
                Bundle remoteState = new Bundle();
                // Same copy-in, copy-back pattern as the other state-carrying calls, so changes
                // the remote side makes reach the caller's bundle.
                BundleUtil.copyBundle(bundle, remoteState);
                this.delegate.onCreate(remoteState);
                BundleUtil.copyBundle(remoteState, bundle);
            } catch (RemoteException e) {
                throw new RuntimeRemoteException(e);
            }
        }

        @Override
        public final void onDestroy() {
            try {
                this.delegate.onDestroy();
            } catch (RemoteException e) {
                throw new RuntimeRemoteException(e);
            }
        }

        @Override
        public final void onLowMemory() {
            try {
                this.delegate.onLowMemory();
            } catch (RemoteException e) {
                throw new RuntimeRemoteException(e);
            }
        }

        @Override
        public final void onDestroyView() {
            try {
                this.delegate.onDestroyView();
            } catch (RemoteException e) {
                throw new RuntimeRemoteException(e);
            }
        }
    }
}
