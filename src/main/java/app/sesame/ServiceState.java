package app.sesame;

import android.os.Bundle;

/**
 * How far the host of the lifecycle callbacks has come: 0 not created, 1 created, 2 started,
 * 3 resumed, 4 stopped, 5 destroyed; and the state it was created with, one bundle per callback.
 */
final class ServiceState {
    int level;
    Bundle bundleProvider;
}
