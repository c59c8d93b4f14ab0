package app.error;

import app.util.Checks;

/**
 * Checked exception that pairs a message with an integer code; the message must pass
 * Checks.checkNotEmpty before reaching Exception.
 */
public class CodedException extends Exception {
  private final int code;

  public CodedException(final String message, final int code) {
    super(Checks.checkNotEmpty(message, "Provided message must not be empty."));
    this.code = code;
  }

  public CodedException(final String message, final int code, final Throwable cause) {
    super(Checks.checkNotEmpty(message, "Provided message must not be empty."), cause);
    this.code = code;
  }

  public int getCode() {
    return this.code;
  }
}
