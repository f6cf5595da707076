/*
 * Checked exception with only a message; both validators throw it at the first problem they find.
 */
package org.chromium.arc.cachebuilder;

/** Thrown when a generated packages cache fails its structure check or differs from a reference. */
public class ValidationException extends Exception {
  public ValidationException(String message) {
    super(message);
  }
}
