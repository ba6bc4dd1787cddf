/*
 * Single-method callback that is notified once something becomes ready.
 */
package app.sesame;

public interface DeviceListener {

    void onReady();
}
