/*
 * Abstract contract for starting a loader-backed request from a callback that creates the Loader
 * and handles cancellation, plus a dump hook for diagnostic output.
 */
package app.sesame;

import android.support.v4.content.Loader;

import java.io.FileDescriptor;
import java.io.PrintWriter;

public abstract class RequestHandler
{
    public abstract <D> Loader<D> startRequest(final RequestCallback<D> p0);
    
    public abstract void dump(final String p0, final FileDescriptor p1, final PrintWriter p2, final String[] p3);
    
    public interface RequestCallback<D>
    {
        Loader<D> createLoader();
        
        void onCancel();
    }
}
