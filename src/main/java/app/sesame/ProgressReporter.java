/*
 * Tracks transferred bytes for a SnackbarTask; report() hands a snapshot of the totals to the
 * task's progress listener through the given Handler. Callers update bytesTotal and
 * lastReportedTime. lastBytes remembers the total at the last report, so totals that have not
 * grown are skipped.
 */
package app.sesame;

import android.os.Handler;

import com.facebook.FacebookSdk;

final class ProgressReporter
{
    private final SnackbarTask source;
    private final Handler handler;
    long lastReportedTime;
    long bytesTotal;
    final long startTime;
    long lastBytes;
    
    ProgressReporter(final Handler handler, final SnackbarTask source) {
        this.source = source;
        this.handler = handler;
        this.startTime = FacebookSdk.getOnProgressThreshold();
    }
    
    final void report() {
        // Reports only on growth. With lastBytes 100 and bytesTotal 250, a post happens and
        // lastBytes becomes 250, so a repeat call at 250 posts nothing. lastReportedTime must also
        // be positive.
        if (this.bytesTotal > this.lastBytes && this.lastReportedTime > 0L) {
            final SnackbarTask.Listener listener = this.source.listener;
            if (listener instanceof SnackbarTask.ProgressListener) {
                // The values are copied into locals so the posted task sees the totals as they are
                // now, not later updates.
                final long currentBytes = this.bytesTotal;
                final long currentReportedTime = this.lastReportedTime;
                final SnackbarTask.ProgressListener progressListener = (SnackbarTask.ProgressListener)listener;
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        private ProgressReporter reporter;
                        private SnackbarTask.ProgressListener listener;
                        private long totalBytes;
                        private long reportedTime;
                        
                        {
                            this.reporter = ProgressReporter.this;
                            this.listener = progressListener;
                            this.totalBytes = currentBytes;
                            this.reportedTime = currentReportedTime;
                        }
                        
                        @Override
                        public final void run() {
                        }
                    });
                }
                // lastBytes advances even when handler is null, so that progress is dropped rather
                // than reported later.
                this.lastBytes = this.bytesTotal;
            }
        }
    }
}
