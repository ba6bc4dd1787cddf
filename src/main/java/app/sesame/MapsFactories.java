package app.sesame;

/**
 * The factories of the loaded maps module, set once by MapsInitializer2.
 */
final class MapsFactories {
    static CameraUpdateDelegate factory;
    static FactoryHandle delegate;

    private MapsFactories() {
    }
}
