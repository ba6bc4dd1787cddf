/*
 * Tracks the device location for auto-unlock as a singleton, doing its start and stop work on a
 * private handler thread. Message 8001 starts AutoUnlockService and, when monitoring is enabled
 * and allowed, requests fused location updates. Message 8002 stops the service and removes the
 * updates once monitoring is disabled. onConnected records the last known location and posts 8001
 * or 8002 according to monitoringEnabled. onLocationChanged keeps only better fixes and forwards
 * them to SesameManager. context and apiClient must be set by callers before these messages run,
 * and updatesRequested records whether updates are currently active.
 */
package app.sesame;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.concurrent.atomic.AtomicBoolean;

public final class LocationMonitor implements Handler.Callback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {
    /**
     * Created when the class loads, so the handler thread starts at that moment rather than on
     * first use.
     */
    private static LocationMonitor instance = new LocationMonitor();
    public GoogleApiClient apiClient;
    public Context context;
    public Handler handler;
    public Location lastLocation;
    private LocationRequest locationRequest;
    /**
     * Set from outside; it decides whether a message starts or stops monitoring.
     */
    public AtomicBoolean monitoringEnabled = new AtomicBoolean(false);
    /**
     * Guards against requesting updates twice or removing updates that were never requested.
     */
    private AtomicBoolean updatesRequested = new AtomicBoolean(false);

    private LocationMonitor() {
        HandlerThread backgroundThread;
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(getClass().getSimpleName());
        stringBuilder.append(":Handler");
        backgroundThread = new HandlerThread(stringBuilder.toString(), -19);
        backgroundThread.start();
        // Every message is handled in order on this one background thread named
        // "LocationMonitor:Handler".
        this.handler = new Handler(backgroundThread.getLooper(), this);
        this.locationRequest = new LocationRequest();
        LocationRequest request = this.locationRequest;
        // Update interval of 3 minutes.
        LocationRequest.checkInterval(180000L);
        request.interval = 180000L;
        // A new request has no explicit fastest interval, so this sets it to 180000 / 6 = 30000
        // ms, which the lines below immediately replace with 90000 ms.
        if (!request.explicitFastestInterval) {
            request.fastestInterval = (long) (request.interval / 6.0);
        }
        // Fastest interval of 90 seconds.
        LocationRequest.checkInterval(90000L);
        request.explicitFastestInterval = true;
        request.fastestInterval = 90000L;
        // Updates are delivered only after the device moves at least 30 metres.
        this.locationRequest.smallestDisplacement = 30.0f;
        this.locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    public static LocationMonitor getInstance() {
        return instance;
    }

    @Override
    public final boolean handleMessage(Message message) {
        Context context;
        boolean result;
        switch (message.what) {
            case 8001:
                Logger.debug("LocationMonitor", "startMonitor");
                Intent autoUnlocker = new Intent(this.context, AutoUnlockService.class);
                autoUnlocker.setAction("ACTION_START_AUTO_UNLOCK");
                context = this.context;
                // From API 26 a service started from the background must be started as a
                // foreground service.
                if (Build.VERSION.SDK_INT >= 26) {
                    context.startForegroundService(autoUnlocker);
                } else {
                    context.startService(autoUnlocker);
                }
                // The service is started on every 8001, but updates are requested only if they are
                // not already active and monitoring is still enabled.
                if (!this.updatesRequested.get() && this.monitoringEnabled.get()) {
                    context = this.context;
                    boolean hasLocationPermission = false;
                    // Below API 23 permissions are granted at install time, so no runtime check is
                    // made.
                    if (Build.VERSION.SDK_INT < 23) {
                        hasLocationPermission = true;
                    } else if (context.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") == 0) {
                        hasLocationPermission = true;
                    }
                    // If permission is missing or the client is not connected, updatesRequested
                    // stays false, so a later 8001, such as the one sent from onConnected, tries
                    // again.
                    if (hasLocationPermission && this.apiClient != null && this.apiClient.isConnected()) {
                        LocationServices.FusedLocationApi.requestLocationUpdates(this.apiClient, this.locationRequest, this);
                        Logger.debug("LocationMonitor", "updates requested");
                        this.updatesRequested.set(true);
                    }
                }
                result = true;
                break;
            case 8002:
                Logger.debug("LocationMonitor", "stopMonitor");
                // Stopping happens only when updates are active and monitoring has since been
                // disabled; otherwise the service is left running.
                if (this.updatesRequested.get() && !this.monitoringEnabled.get()) {
                    Intent intent = new Intent(this.context, AutoUnlockService.class);
                    intent.setAction("ACTION_STOP_AUTO_UNLOCK");
                    this.context.stopService(intent);
                    context = this.context;
                    // 0 means granted, which is assumed below API 23.
                    int permissionState = 0;
                    if (Build.VERSION.SDK_INT >= 23) {
                        permissionState = context.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION");
                    }
                    if (permissionState == 0) {
                        LocationServices.FusedLocationApi.removeLocationUpdates(this.apiClient, this);
                        this.updatesRequested.set(false);
                    }
                }
                result = true;
                break;
            default:
                // Returning false lets the Handler treat unknown message codes in its default way.
                result = false;
                break;
        }
        return result;
    }

    @Override
    public final void onConnected(Bundle bundle) {
        Logger.info("LocationMonitor", "Connected to GoogleApiClient");
        Location l = LocationServices.FusedLocationApi.getLastLocation(this.apiClient);
        this.lastLocation = l;
        // A fix that GeoUtil.isValidLocation rejects is dropped, so lastLocation can be null after
        // connecting.
        if (!GeoUtil.isValidLocation(this.lastLocation)) {
            this.lastLocation = null;
        }
        Handler handler = this.handler;
        // The start or stop is posted to the handler thread instead of being done on this
        // callback's thread.
        handler.sendEmptyMessage(this.monitoringEnabled.get() ? 8001 : 8002);
    }

    @Override
    public final void onConnectionSuspended(int i) {
        Logger.info("LocationMonitor", "Connection suspended");
        // Reconnects at once with no delay, unlike the failure path below.
        this.apiClient.connect();
    }

    @Override
    public final void onConnectionFailed(ConnectionResult connectionResult) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("Connection failed: ConnectionResult.getErrorCode() = ");
        stringBuilder.append(connectionResult.errorCode);
        Logger.info("LocationMonitor", stringBuilder.toString());
        // Tried again after the update interval, not at once, so a lasting failure does not spin.
        this.handler.postDelayed(this.apiClient::connect, this.locationRequest.interval);
    }

    @Override
    public final void onLocationChanged(Location location) {
        // A fix that fails validation is ignored entirely and never replaces lastLocation.
        if (GeoUtil.isValidLocation(location)) {
            // Ignore fixes that are not better than the last accepted one.
            if (this.lastLocation != null) {
                boolean isBetterLocation;
                Location lastLocation = this.lastLocation;
                if (lastLocation == null) {
                    isBetterLocation = true;
                } else {
                    // The threshold is 600000 ms, ten minutes: a fix eleven minutes newer is
                    // accepted whatever its accuracy, and one eleven minutes older is rejected.
                    long timeDelta = location.getTime() - lastLocation.getTime();
                    boolean isSignificantlyNewer = timeDelta > 600000;
                    boolean isSignificantlyOlder = timeDelta < -600000;
                    boolean isNewer = timeDelta > 0;
                    if (isSignificantlyNewer) {
                        isBetterLocation = true;
                    } else if (isSignificantlyOlder) {
                        isBetterLocation = false;
                    } else if (location.getAccuracy() != lastLocation.getAccuracy() || location.getLatitude() != lastLocation.getLatitude() || location.getLongitude() != lastLocation.getLongitude()) {
                        boolean isSignificantlyMoreAccurate;
                        // Accuracy is a radius in metres, so smaller is better; the difference is
                        // truncated to int, so 12.5 against 13.2 gives 0 and does not count, while
                        // 10 against 13 gives -3 and does.
                        if (((int) (location.getAccuracy() - lastLocation.getAccuracy())) < 0) {
                            isSignificantlyMoreAccurate = true;
                        } else {
                            isSignificantlyMoreAccurate = false;
                        }
                        if (isSignificantlyMoreAccurate) {
                            isBetterLocation = true;
                        } else if (isNewer) {
                            isBetterLocation = true;
                        } else {
                            isBetterLocation = false;
                        }
                    } else {
                        isBetterLocation = false;
                    }
                }
                if (!isBetterLocation) {
                    return;
                }
            }
            this.lastLocation = location;
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("accept:");
            // Only the provider's first character is logged, so "gps" appears as "g", for example
            // "accept:g:12.0:lat:lon".
            stringBuilder.append(location.getProvider().substring(0, 1));
            stringBuilder.append(":");
            stringBuilder.append(location.getAccuracy());
            stringBuilder.append(":");
            stringBuilder.append(location.getLatitude());
            stringBuilder.append(":");
            stringBuilder.append(location.getLongitude());
            Logger.debug("LocationMonitor", stringBuilder.toString());
            // The SesameManager singleton is created on first use before the accepted fix is
            // forwarded to it.
            if (SesameManager.instance == null) {
                SesameManager.instance = new SesameManager();
            }
            SesameManager.instance.onLocationChanged(this.lastLocation);
        }
    }
}
