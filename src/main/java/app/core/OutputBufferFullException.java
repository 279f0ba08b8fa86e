package app.core;

import java.io.IOException;

/** Thrown when a flat array {@code CodedOutputStream} runs out of space. */
public final class OutputBufferFullException extends IOException {
  /**
   * Wraps the index error so callers only need to handle IOException.
   */
  public OutputBufferFullException(final IndexOutOfBoundsException e) {
    super("CodedOutputStream was writing to a flat byte array and ran out of space.", e);
  }
}
