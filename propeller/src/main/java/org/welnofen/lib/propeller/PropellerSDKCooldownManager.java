package org.welnofen.lib.propeller;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import java.util.HashMap;
import java.util.Map;

/**
 * Manager class used for tracking cooldowns between any arbitrary events. Since none of it is persistent through
 * launches the state of cooldowns is only temporary
 */
class PropellerSDKCooldownManager
{
  private static PropellerSDKCooldownManager mInstance;

  private Map<String, Pair<Long, Long>> mCache;

  private PropellerSDKCooldownManager()
  {
    mCache = new HashMap<String, Pair<Long, Long>>();
  }

  public static PropellerSDKCooldownManager instance()
  {
    // Lazy creation is not synchronized, so the first call should come from a single thread.
    if (mInstance == null) {
      mInstance = new PropellerSDKCooldownManager();
    }

    return mInstance;
  }

  /**
   * Determines whether or not the cooldown corresponding to the given key has expired
   *
   * @param key The key of the cooldown
   * @return TRUE if the cooldown has expired or the key is not tracked, otherwise FALSE
   */
  public boolean hasExpired(String key)
  {
    // Empty or untracked keys count as expired, so callers treat them as free to proceed.
    if (TextUtils.isEmpty(key)) {
      return true;
    }

    Pair<Long, Long> timeFrame = mCache.get(key);
    if (timeFrame == null) {
      return true;
    }

    long currentTime = System.currentTimeMillis();

    // Also expired when the clock has moved back before the start, or when start plus period
    // overflowed to a smaller end.
    return ((currentTime < timeFrame.first) || (currentTime > timeFrame.second)
        || (timeFrame.second < timeFrame.first));
  }

  /**
   * Starts/restarts the cooldown corresponding to the given key
   *
   * @param context The activity/service/etc. in which the call is running
   * @param key The key of the cooldown
   * @param period The cooldown length in milliseconds
   */
  public void start(Context context, String key, long period)
  {
    // A zero period is accepted and gives a cooldown that is over after the current millisecond.
    if ((context == null) || TextUtils.isEmpty(key) || (period < 0)) {
      return;
    }

    long startTime = System.currentTimeMillis();
    // A very large period can overflow to a negative end; hasExpired then reports expired at once.
    long endTime = startTime + period;
    mCache.put(key, new Pair<Long, Long>(startTime, endTime));
  }

  /**
   * Retrieves the end date of the cooldown corresponding to the given key. If the key is not tracked then 0 is
   * returned and if it was tracked but now expired then the return time represents when it expired
   *
   * @param key The key of the cooldown
   * @return The time the cooldown ended or 0 if n/a
   */
  public long getEndDate(String key)
  {
    if (TextUtils.isEmpty(key)) {
      return 0;
    }

    Pair<Long, Long> timeFrame = mCache.get(key);
    if (timeFrame == null) {
      return 0;
    }

    return timeFrame.second;
  }

  /**
   * Clears any information corresponding to cooldown with the given key
   *
   * @param key The key of the cooldown
   */
  public void clear(String key)
  {
    mCache.remove(key);
  }
}
