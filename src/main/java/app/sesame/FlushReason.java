/*
 * Lists six named reasons, with ordinals following declaration order.
 */
package app.sesame;

public enum FlushReason {
  EXPLICIT,
  TIMER,
  SESSION_CHANGE,
  PERSISTED_EVENTS,
  EVENT_THRESHOLD,
  EAGER_FLUSHING_EVENT
}
