/*
 * Callback that receives the map wrapper once the map is ready.
 */
package app.sesame;

public interface MapReadyCallback {
    void onMapReady(MapDelegateWrapper mapDelegateWrapper);
}
