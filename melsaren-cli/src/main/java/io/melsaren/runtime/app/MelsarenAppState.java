/*
 * Lifecycle states a session moves through; DESTROYED is final.
 */
package io.melsaren.runtime.app;

public enum MelsarenAppState {
  CREATED,
  STARTED,
  PAUSED,
  STOPPED,
  DESTROYED,
  CRASHED
}
