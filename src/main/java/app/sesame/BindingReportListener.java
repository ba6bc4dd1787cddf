package app.sesame;

import com.google.android.gms.common.ConnectionResult;

/**
 * Hears how binding an API client's service went.
 */
interface BindingReportListener {
    void onReportServiceBinding(ConnectionResult connectionResult);
}
