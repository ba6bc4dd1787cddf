/*
 * Reports an on or off state through a single boolean method.
 */
package app.sesame;

public interface EnabledCheck {
    boolean isEnabled();
}
