package org.welnofen.lib.propeller;

/**
 * Helper class used for simplifying debug mode filtering
 */
final class PropellerSDKDebug
{
  /**
   * Enumeration of possible debug modes (with sequential ordinals)
   */
  enum Mode
  {
    NONE, ALL, DEFAULT, WEBVIEW_CONTENT, WEBVIEW_JAVASCRIPT, WEBVIEW_REMOTE, NOTIFICATIONS, ANALYTICS, MEMORY;

    /**
     * Gets the bit mask equivalent of the current debug mode enumerator
     *
     * @return The decimal value
     */
    public int mask()
    {
      // Returns 2^(ordinal - 2); when ordinal = 0 (NONE) then we return 0, and when ordinal = 1 (ALL) we return -1
      return (this.equals(NONE) ? 0 : (this.equals(ALL) ? -1 : 1 << (ordinal() - 2)));
    }
  }

  private int mMask;

  /**
   * Creates a new instance using the given initial debug modes enabled
   *
   * @param modes The enabled debug modes. If left blank then no debug modes are enabled
   */
  public PropellerSDKDebug(Mode... modes)
  {
    if (modes == null) {
      return;
    }

    for (Mode mode : modes) {
      if (mode == null) {
        continue;
      }

      mMask |= mode.mask();
    }
  }

  /**
   * Checks whether or not the given debug mode is enabled
   *
   * @param debugMode The debug mode to check enablement of
   * @return TRUE if the given debug mode is enabled, otherwise FALSE
   */
  public boolean isEnabled(Mode debugMode)
  {
    if (debugMode == null) {
      return false;
    }

    // NONE has mask 0, so checking NONE is always false, even when ALL is enabled.
    return ((mMask & debugMode.mask()) != 0);
  }
}
