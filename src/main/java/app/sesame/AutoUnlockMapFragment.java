/*
 * Lets the user pick an auto-unlock point for one device on a map: a draggable marker with a
 * 200-metre circle, moved by map taps, place search or dragging, and saved when its info window is
 * tapped. onCreate loads the device, onCreateView wires the map and search fragments, and
 * onMapReady sets up the map, chooses a starting point and shows the overlay placeholder. The
 * placeholder is faded away by fadeToMap, which the map's connection, a tap or a save triggers.
 * Location permission is checked in onMapReady, and onRequestPermissionsResult handles the answer
 * through dialogs whose dismiss listeners act on it.
 */
package app.sesame;

import co.elvotor.sesame.R;
import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import co.elvotor.sesame.model.SesameData;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.internal.PlaceEntity;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public final class AutoUnlockMapFragment extends Fragment implements MapDelegateWrapper.MapClickListener,
    MapReadyCallback, PlaceSelectionListener, MapDelegateWrapper.ConnectionCallbacks, DeviceAware {
  /**
   * Holds the place autocomplete fragment's root view, not the map; it is hidden while the overlay
   * shows and faded in when the overlay fades out.
   */
  ViewGroup mapContainer;
  /**
   * Created on the first placement and only moved after that; null until a point is chosen, like
   * circle.
   */
  Marker marker;
  Circle circle;
  String deviceId;
  SesameData device;
  /**
   * Cover shown over the map until fadeToMap runs; nulled in onDestroyView with the other views.
   */
  View overlay;
  /**
   * Null until onMapReady supplies the map.
   */
  MapDelegateWrapper map;
  private TextView deviceNameView;
  private AutoUnlockMapFragment.MarkerInfoAdapter infoAdapter;
  /**
   * Non-null once a fade has started, and nothing resets it, so the fade runs at most once per
   * fragment instance.
   */
  private Animation fadeAnimation;
  /**
   * Posted to the view's queue so that showPlaceholder and fadeToMap rerun on the main thread when
   * called from another thread.
   */
  private Runnable showPlaceholderTask = new Runnable() {
    @Override public void run() {
      showPlaceholder();
    }
  };
  private Runnable hidePlaceholderTask = new Runnable() {
    @Override public void run() {
      fadeToMap();
    }
  };

  @Override public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Bundle args = getArguments();
    if (args == null) {
      return;
    }

    // Without a non-empty "deviceId" argument, device stays null and onMapReady uses no saved
    // coordinates.
    deviceId = args.getString("deviceId");

    if (deviceId == null || deviceId.isEmpty()) {
      return;
    }
    // initialises the shared device manager
    SesameManager.getInstance();
    // A device held by the registry is preferred; otherwise the stored data for the id is loaded.
    SesameDevice2 holder =
        DeviceRegistry.getInstance().getDevice(deviceId);
    if (holder != null) {
      device = holder.getSesameData();
    } else {
      device = SesameData.getSesameData(deviceId);
    }
  }

  @Override public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_auto_unlock_map, container, false);

    // Built before the map is requested because onMapReady hands it to the map.
    infoAdapter = new AutoUnlockMapFragment.MarkerInfoAdapter(inflater);

    SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
    // onMapReady is called back with the map later; until then map stays null.
    mapFragment.getMapAsync(this);

    PlaceAutocompleteFragment placeAutocompleteFragment =
        (PlaceAutocompleteFragment) getChildFragmentManager().findFragmentById(R.id.place_autocomplete_fragment);
    placeAutocompleteFragment.setOnPlaceSelectedListener(this);

    mapContainer = (ViewGroup) placeAutocompleteFragment.getView();
    if (mapContainer != null) {
      mapContainer.setBackgroundColor(ColorUtil.getColor(getContext(), R.color.white));
      // Stretches each child of the search view to the container's full height and sets the input
      // to 14sp; requestLayout then applies the changed params.
      for (int i = 0; i < mapContainer.getChildCount(); i++) {
        View child = mapContainer.getChildAt(i);
        ViewGroup.LayoutParams params = child.getLayoutParams();
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        child.setLayoutParams(params);
      }

      EditText searchInput = (EditText) mapContainer.findViewById(R.id.place_autocomplete_search_input);
      if (searchInput != null) {
        searchInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
      }

      mapContainer.requestLayout();
    }

    overlay = view.findViewById(R.id.view_overlay);
    deviceNameView = (TextView) view.findViewById(R.id.device_name);
    // The name is shown only when onCreate found a device.
    if (device != null && deviceNameView != null) {
      deviceNameView.setText(device.getDeviceName());
    }
    return view;
  }

  @Override public void onDestroyView() {
    // Clearing the views lets posted tasks and animation callbacks that run after the view is gone
    // see null and return.
    synchronized (this) {
      mapContainer = null;
      overlay = null;
      deviceNameView = null;
    }

    super.onDestroyView();
  }

  void showPlaceholder() {
    // Called from another thread, the work is reposted to the main thread; with no view it is
    // dropped.
    if (Looper.myLooper() != Looper.getMainLooper()) {
      if (getView() != null) {
        getView().post(showPlaceholderTask);
      }
      return;
    }

    if (overlay == null || mapContainer == null || map == null) {
      return;
    }

    // Shows only the overlay, hides the search view and freezes map gestures until the fade
    // restores them.
    overlay.setVisibility(View.VISIBLE);
    mapContainer.setVisibility(View.INVISIBLE);
    map.getUiSettings().setAllGesturesEnabled(false);
  }

  void fadeToMap() {
    if (Looper.myLooper() != Looper.getMainLooper()) {
      if (getView() != null) {
        getView().post(hidePlaceholderTask);
      }
      return;
    }

    synchronized (this) {
      // Returns when a view or the map is missing, or when a fade already exists.
      if (overlay == null || mapContainer == null || map == null || fadeAnimation != null) {
        return;
      }

      fadeAnimation = new Animation() {
        @Override protected void applyTransformation(float interpolatedTime, Transformation t) {
          synchronized (this) {
            if (overlay == null || mapContainer == null) {
              return;
            }

            // interpolatedTime runs from 0 to 1 over the 400 ms: at 0.25 the overlay has alpha
            // 0.75 and the search view 0.25.
            overlay.setAlpha(1 - interpolatedTime);
            mapContainer.setAlpha(interpolatedTime);
          }
        }
      };
      fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
        @Override public void onAnimationStart(Animation animation) {
          // showPlaceholder left the search view invisible, so it is made visible before its alpha
          // starts rising.
          if (mapContainer != null) {
            mapContainer.setVisibility(View.VISIBLE);
          }
        }

        @Override public void onAnimationEnd(Animation animation) {
          synchronized (this) {
            if (overlay == null || map == null) {
              return;
            }

            // Gestures come back only at the end, so the map cannot be moved mid-fade.
            overlay.setVisibility(View.INVISIBLE);
            map.getUiSettings().setAllGesturesEnabled(true);
          }
        }

        @Override public void onAnimationRepeat(Animation animation) {
        }
      });
      fadeAnimation.setDuration(400);
      overlay.startAnimation(fadeAnimation);
    }
  }

  @Override public void onMapReady(MapDelegateWrapper googleMap) {
    map = googleMap;

    // 55dp in pixels for this screen, for example 110 at density 2.0, used as the map's top
    // padding.
    int pixel55 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 55, getContext().getResources().getDisplayMetrics());

    map.setPadding(0, pixel55, 0, 0);
    map.setOnMapClickListener(this);
    map.setConnectionCallbacks(this);
    // On M and later, a missing fine or coarse permission shows a dialog whose dismissal requests
    // both with code 394; otherwise the my-location layer is enabled at once.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
        && (getActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED
        || getActivity().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
            != PackageManager.PERMISSION_GRANTED)) {
      Context context = getActivity();
      DialogFactory.showConfirmDialog(context, getString(2131689605), getString(2131689607),
          context.getString(R.string.btn_ok), null,
          new RequestLocationPermissionOnDismiss(AutoUnlockMapFragment.this));
    } else {
      map.setMyLocationEnabled(true);
    }
    map.getUiSettings().setCompassEnabled(false);
    map.setOnMarkerDragListener(
        new MapDelegateWrapper.MarkerDragListener() {
          @Override public void onMarkerDragStart(Marker marker) {
          }

          // While dragging, the info window and circle are hidden; at the end the circle is moved
          // to the marker's new position and both are shown again.
          @Override public void onMarkerDrag(Marker marker) {
            if (AutoUnlockMapFragment.this.marker == null || circle == null) {
              return;
            }

            AutoUnlockMapFragment.this.marker.hideInfoWindow();
            circle.setVisible(false);
          }

          @Override public void onMarkerDragEnd(Marker marker) {
            if (AutoUnlockMapFragment.this.marker == null || circle == null) {
              return;
            }

            AutoUnlockMapFragment.this.marker.showInfoWindow();
            drawCircle(AutoUnlockMapFragment.this.marker.getPosition());
            circle.setVisible(true);
          }
        });

    map.setInfoWindowAdapter(infoAdapter);
    map.setOnInfoWindowClickListener(
        new MapDelegateWrapper.InfoWindowClickListener() {
          @Override public void onInfoWindowClick(Marker marker) {
            // Tapping the info window saves the marker's position as the device's auto-unlock
            // point, turns auto-unlock on, persists it and sets the activity result to OK, then
            // passes the point to SesameManager.
            LatLng pos = AutoUnlockMapFragment.this.marker.getPosition();
            device.setAutoUnlockLocationLatitude(pos.latitude);
            device.setAutoUnlockLocationLongitude(pos.longitude);
            device.setAutoUnlockEnabled(true);
            device.save();
            marker.hideInfoWindow();
            getActivity().setResult(Activity.RESULT_OK);
            Toast.makeText(getContext(), R.string.location_saved, Toast.LENGTH_SHORT)
                .show();

            // Also reveals the map if the overlay is still up.
            fadeToMap();

            SesameManager.getInstance().setSesameLocation(deviceId, pos.latitude, pos.longitude);
          }
        });

    // Starting point: the stored point if the device was ever discovered and the point is valid,
    // else LocationMonitor's last location; below, the stored point still wins when both its
    // coordinates are non-zero. With none of these, no marker or circle is drawn.
    LatLng latLng = null;

    if (device != null && device.getLatestDiscoveredTime() > 0) {
      LatLng saved = new LatLng(device.getAutoUnlockLocationLatitude(),
          device.getAutoUnlockLocationLongitude());
      if (LocationUtils.isValidLocation(saved.latitude, saved.longitude)) {
        latLng = saved;
      }
    }

    if (latLng == null) {
      LocationMonitor locationMonitor =
          LocationMonitor.getInstance();

      Location accurate =
          locationMonitor.lastLocation;
      if (accurate != null) {
        latLng = new LatLng(accurate.getLatitude(),
            accurate.getLongitude());
      }
    }

    if (device != null && device.getAutoUnlockLocationLatitude() != 0.0d
        && device.getAutoUnlockLocationLongitude() != 0.0d) {
      latLng = new LatLng(device.getAutoUnlockLocationLatitude(),
          device.getAutoUnlockLocationLongitude());
    }

    if (latLng != null) {
      map.moveCamera(MapFactory.newLatLng(latLng));
      placeMarker(latLng);
      drawCircle(latLng);
    }

    // The map stays behind the overlay until onConnected, a tap or a save calls fadeToMap.
    showPlaceholder();
  }

  @Override public void onMapClick(LatLng latLng) {
    // A tap creates or moves the marker and circle to that point and reveals the map.
    placeMarker(latLng);
    drawCircle(latLng);
    fadeToMap();
  }

  @Override public void onConnected() {
    fadeToMap();
  }

  private void placeMarker(LatLng latLng) {
    if (marker == null) {
      // The icon is drawn at half size, so 120x124 px becomes 60x62, and anchored at its
      // horizontal centre about 69% of the way down, so that point of the image sits on the
      // coordinate.
      Bitmap bmp = ((BitmapDrawable) ColorUtil.getDrawable(getContext(), 2131230902)).getBitmap();
      bmp = Bitmap.createScaledBitmap(bmp, (int) (bmp.getWidth() * 0.5f),
          (int) (bmp.getHeight() * 0.5f), false);

      MarkerOptions markerOptions = new MarkerOptions();
      markerOptions.position(latLng);
      markerOptions.icon(MapFactory.fromBitmap(bmp));
      markerOptions.draggable(true);
      markerOptions.anchor(0.5f, 0.6935483871f);
      marker = map.addMarker(markerOptions);
    } else {
      marker.setPosition(latLng);
    }

    // Shown after every placement so the window can be tapped to save the new position.
    marker.showInfoWindow();
  }

  void drawCircle(LatLng latLng) {
    if (circle == null) {
      // A 200-metre circle around the point; later calls only move its centre.
      CircleOptions oval = new CircleOptions().center(latLng)
          .radius(200)
          .fillColor(ColorUtil.getColor(getContext(), R.color.alpha_green))
          .strokeColor(ColorUtil.getColor(getContext(), R.color.colorPrimaryDark))
          .strokeWidth(2);
      circle = map.addCircle(oval);
    } else {
      circle.setCenter(latLng);
    }
  }

  @Override public void onPlaceSelected(PlaceEntity place) {
    if (place == null) {
      return;
    }

    if (map != null) {
      // The marker and circle below are only placed once the map is ready, since both need map
      // to be set.
      map.moveCamera(MapFactory.newLatLng(place.getLatLng()));

      LatLng latLng = place.getLatLng();
      placeMarker(latLng);
      drawCircle(latLng);
    }
  }

  @Override public void onError(Status status) {
    // Puts the search error's status in a short toast.
    Toast.makeText(getContext(), "Error:" + status, Toast.LENGTH_SHORT).show();
  }

  @Override public void onStart() {
    super.onStart();
    // Subscribed only while started; the isRegistered checks keep register and unregister from
    // running twice.
    if (!EventBus.getDefault().isRegistered(this)) {
      EventBus.getDefault().register(this);
    }
  }

  @Override public void onStop() {
    super.onStop();
    if (EventBus.getDefault().isRegistered(this)) {
      EventBus.getDefault().unregister(this);
    }
  }

  /**
   * Delivered on the main thread, so the name view is set directly; only code 1284 is handled,
   * reloading the device name from stored data.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onMessageEvent(Procedure.ProcedureEvent event) {
    switch (event.code) {
      case 1284:
        SesameData d = SesameData.getSesameData(deviceId);
        deviceNameView.setText(d.getDeviceName());
        break;
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                         int[] grantResults) {
    // 394 is the code RequestLocationPermissionOnDismiss requests with; both permissions are
    // rechecked instead of reading grantResults.
    switch (requestCode) {
      case 394: {
        // A result with no permissions, or with a location permission refused, is handled here as
        // a refusal: a dialog either closes the activity or opens app settings.
        if (permissions.length > 0
            && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
              || (getActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
              == PackageManager.PERMISSION_GRANTED
              && getActivity().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                  == PackageManager.PERMISSION_GRANTED))) {

          if (map != null) {
            map.setMyLocationEnabled(true);
          }
        } else {
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // A due rationale means the user refused but can be asked again, and the dialog's
            // dismissal finishes the activity; otherwise, as after a refusal with no further
            // prompting, dismissal opens the app's settings.
            if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)
                || shouldShowRequestPermissionRationale(
                Manifest.permission.ACCESS_COARSE_LOCATION)) {
              DialogFactory.showConfirmDialog(getActivity(),
                  getString(R.string.title_warning),
                  getString(R.string.message_fail_to_get_location),
                  getActivity().getString(R.string.btn_ok), null,
                  new FinishOnDismiss(AutoUnlockMapFragment.this));

            } else {
              DialogFactory.showConfirmDialog(getActivity(), getString(R.string.title_warning),
                  getString(R.string.message_need_location_permission),
                  getActivity().getString(R.string.btn_ok), null,
                  new OpenSettingsOnDismiss(AutoUnlockMapFragment.this));
            }
          }
        }

        break;
      }
    }
  }

  /**
   * Gives every marker the same window_info view, inflated once without a parent, through
   * getInfoContents, while getInfoWindow supplies nothing.
   */
  final class MarkerInfoAdapter implements MapDelegateWrapper.InfoWindowAdapter {
    private final View infoView;

    MarkerInfoAdapter(LayoutInflater layoutInflater) {
      infoView = layoutInflater.inflate(R.layout.window_info, null);
    }

    @Override public View getInfoWindow(Marker marker) {
      return null;
    }

    @Override public View getInfoContents(Marker marker) {
      return infoView;
    }
  }
}
