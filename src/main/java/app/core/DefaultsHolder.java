package app.core;

/** Holds a shared default {@link ArrayBuffer} instance. */
public abstract class DefaultsHolder {
  /**
   * One shared instance built with 0; callers reuse it rather than allocating.
   */
  public static final ArrayBuffer ZERO = new ArrayBuffer(0);
}
