/*
 * Marker type for icons that can be started and stopped like Animatable.
 */
package app.sesame;

import android.graphics.drawable.Animatable;

public interface AnimatedIcon extends Animatable {
}
