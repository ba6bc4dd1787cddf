// Stand-in for com.crashlytics.android.Crashlytics (not served on Maven Central). No crash service runs
// here: the kit writes each uncaught exception to the log and keeps it as a report in the app's files
// (crashlytics/TIME.txt) before the previous handler gets it.
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    @Override
    protected void onStart(final Context context) {
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                Log.e("Crashlytics", "Uncaught exception in thread " + thread.getName(), throwable);
                // kept as a report in the app's files, as the kit keeps crashes until it can send them
                File reports = new File(context.getFilesDir(), "crashlytics");
                reports.mkdirs();
                try (PrintWriter report = new PrintWriter(new FileWriter(new File(reports, System.currentTimeMillis() + ".txt")))) {
                    report.println("thread " + thread.getName());
                    throwable.printStackTrace(report);
                } catch (IOException | RuntimeException e) {
                    Log.e("Crashlytics", "report not kept", e);
                }
                if (previous != null) {
                    previous.uncaughtException(thread, throwable);
                }
            }
        });
    }
}
