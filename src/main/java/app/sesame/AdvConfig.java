/*
 * Plain holder for seven configuration values, all set at once by the full constructor; the empty
 * constructor leaves numbers 0 and enabled false, and only flags and mode are public.
 */
package app.sesame;

public final class AdvConfig
{
  private int majorVersion;
  private int minorVersion;
  public int flags;
  private int timeout;
  private int retryCount;
  private boolean enabled;
  public int mode;

  public AdvConfig()
  {
  }

  public AdvConfig(int majorVersion, int minorVersion, int flags, int timeout, int retryCount, boolean enabled, int mode)
  {
    this.majorVersion = majorVersion;
    this.minorVersion = minorVersion;
    this.flags = flags;
    this.timeout = timeout;
    this.retryCount = retryCount;
    this.enabled = enabled;
    this.mode = mode;
  }
}
