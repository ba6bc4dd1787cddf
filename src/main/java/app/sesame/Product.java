package app.sesame;

/**
 * What a MapsInitializer2 factory creates.
 */
public interface Product {
}
