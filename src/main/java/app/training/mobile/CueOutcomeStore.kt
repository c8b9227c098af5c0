/*
 * Keeps two millisecond timestamps in one private preferences file. arm records the expected time
 * and zeroes the fired time, markFired fills in the fired time, and clear zeroes both. Readers
 * return 0 both for an unset key and when reading throws, so 0 means "no value" in either case.
 */
package app.training.mobile

import android.content.Context

/**
 * Stores in SharedPreferences when the final cue is expected to fire and when
 * it actually fired. [markFired] writes synchronously with commit().
 */
object CueOutcomeStore {
  private const val PREFS_NAME = "cue_outcome"
  private const val KEY_EXPECTED_MS = "expectedMs"
  private const val KEY_FIRED_MS = "firedMs"

  /**
   * Resets the fired time in the same edit as the new expected time, so firedMs reads 0 after
   * arming until markFired runs. apply() persists in the background, and errors are swallowed.
   */
  fun arm(context: Context, expectedMs: Long) {
    try {
      prefs(context).edit()
        .putLong(KEY_EXPECTED_MS, expectedMs)
        .putLong(KEY_FIRED_MS, 0L)
        .apply()
    } catch (e: Exception) {
    }
  }

  fun markFired(context: Context, nowMs: Long) {
    try {
      prefs(context).edit().putLong(KEY_FIRED_MS, nowMs).commit()
    } catch (e: Exception) {
    }
  }

  fun clear(context: Context) {
    try {
      prefs(context).edit()
        .putLong(KEY_EXPECTED_MS, 0L)
        .putLong(KEY_FIRED_MS, 0L)
        .apply()
    } catch (e: Exception) {
    }
  }

  fun expectedMs(context: Context) = read(context, KEY_EXPECTED_MS)

  fun firedMs(context: Context) = read(context, KEY_FIRED_MS)

  private fun read(context: Context, key: String): Long =
    try {
      prefs(context).getLong(key, 0L)
    } catch (e: Exception) {
      0L
    }

  private fun prefs(context: Context) =
    context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
