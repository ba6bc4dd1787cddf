package app.sesame;

import com.google.android.gms.common.ConnectionResult;

/**
 * The connection of one API's client inside the API manager: runs its pending calls and hears of
 * failures.
 */
interface ConnectionCallback<O> {
    void execute();

    void onFailure(ConnectionResult connectionResult);
}
