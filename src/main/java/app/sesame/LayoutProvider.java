/*
 * Declares no methods or constants, so implementing it adds no obligations.
 */
package app.sesame;

public interface LayoutProvider {
}
