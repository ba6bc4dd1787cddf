/*
 * Callback that receives one Result of type R through onResult.
 */
package app.sesame;

import com.google.android.gms.common.api.Result;

public interface ResultCallback2<R extends Result> {
    void onResult(R r);
}
