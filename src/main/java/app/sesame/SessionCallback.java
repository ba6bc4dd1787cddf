/*
 * Binder callback that DeviceSession.connect registers. Each result method returns at once when no
 * ResultCallback was supplied. Otherwise it wraps its arguments in a Runnable and posts it to a
 * main-looper Handler: gateway results go to PayloadCipher, signed results to PayloadFilter,
 * bundles to BundleTask, HMAC results to HmacTask and Uri results to ReverseBytesTask.
 */
package app.sesame;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

final class SessionCallback extends CustomTabsSessionStub.CallbackStub {

    final DeviceSession deviceSession;
    final ServiceDelegate.ResultCallback resultCallback;

    /**
     * Bound to the main looper, so posted tasks run on the UI thread whichever binder thread
     * delivered the result.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    SessionCallback(DeviceSession session, ServiceDelegate.ResultCallback resultCallback) {
        this.deviceSession = session;
        this.resultCallback = resultCallback;
    }

    @Override
    public final void onGatewayResult(int code, Bundle bundle) {
        if (resultCallback == null)
            return;
        handler.post(new PayloadCipher(this, code, bundle));
    }

    @Override
    public final void onSignedResult(String cb, Bundle bundle) throws RemoteException {
        if (resultCallback == null)
            return;
        handler.post(new PayloadFilter(this, cb, bundle));
    }
    
    @Override
    public final void onBundleResult(Bundle bundle) throws RemoteException {
        if (resultCallback == null)
            return;
        handler.post(new BundleTask(this, bundle));
    }

    @Override
    public final void onHmacResult(String s, Bundle bundle) throws RemoteException {
        if (resultCallback == null)
            return;
        handler.post(new HmacTask(this, s, bundle));
    }

    @Override
    public final void onUriResult(int code, Uri uri, boolean b, Bundle bundle) throws RemoteException {
        if (resultCallback == null)
            return;
        handler.post(new ReverseBytesTask(this, code, uri, b, bundle));
    }
}
