// Stands in for the maps module that Google Play services hands the app (CreatorLoader loads this class
// from the package com.google.android.gms): it gives the app the plain map of app.sesame.PlayServicesMaps.
package com.google.android.gms.maps.internal;

import app.sesame.PlayServicesMaps;

public final class CreatorImpl extends PlayServicesMaps {
}
