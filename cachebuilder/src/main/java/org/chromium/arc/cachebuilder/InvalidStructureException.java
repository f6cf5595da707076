/*
 * Checked exception whose second constructor keeps the underlying error, such as a
 * NumberFormatException, as its cause.
 */
package org.chromium.arc.cachebuilder;

/** Thrown when an APK, its aapt output or the system image does not have the expected structure. */
public class InvalidStructureException extends Exception {
  public InvalidStructureException(String message) {
    super(message);
  }

  public InvalidStructureException(String message, Throwable cause) {
    super(message, cause);
  }
}
