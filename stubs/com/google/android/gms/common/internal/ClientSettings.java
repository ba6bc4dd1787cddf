// Stand-in for Google Play services' com.google.android.gms.common.internal.ClientSettings (not served on
// Maven Central): the settings a GoogleApiClient hands through to the client of each API. The code only
// passes them on.
package com.google.android.gms.common.internal;

public final class ClientSettings {
}
