/*
 * Declares a package-private callback receiving one Play services Result per call.
 */
package app.sesame;

import com.google.android.gms.common.api.Result;

interface ResultCallback7 {
    void onResult(Result result);
}
