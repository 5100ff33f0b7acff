/*
 * Stand-in for the Sputnik astronomy library (uk.me.chiandh.Sputnik), which no registry serves:
 * a moment found by Sun or Moon, read back as UT date and time fields.
 */
package uk.me.chiandh.Sputnik

import java.time.ZoneOffset
import java.time.ZonedDateTime

class Times {
  private final ZonedDateTime ut

  Times(ZonedDateTime moment) {
    ut = moment.withZoneSameInstant(ZoneOffset.UTC)
  }

  /** Fills year, month and day. */
  void GetDate(double[] date) {
    date[0] = ut.year
    date[1] = ut.monthValue
    date[2] = ut.dayOfMonth
  }

  /** Fills hours, minutes and seconds. */
  void GetUThms(double[] hms) {
    hms[0] = ut.hour
    hms[1] = ut.minute
    hms[2] = ut.second
  }
}
