package app.error;

import com.google.android.gms.common.internal.Preconditions;

/**
 * Checked exception that pairs a message with an integer code; the message must pass
 * Preconditions.checkNotEmpty before reaching Exception.
 */
public class CodedException extends Exception {
  private final int code;

  public CodedException(final String message, final int code) {
    super(Preconditions.checkNotEmpty(message, "Provided message must not be empty."));
    this.code = code;
  }

  public CodedException(final String message, final int code, final Throwable cause) {
    super(Preconditions.checkNotEmpty(message, "Provided message must not be empty."), cause);
    this.code = code;
  }

  public int getCode() {
    return this.code;
  }
}
