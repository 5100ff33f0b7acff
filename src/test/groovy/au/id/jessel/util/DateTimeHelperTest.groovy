/*
 * Checks DateTimeHelper's sun and moon answers for Greenwich against almanac times. It allows a
 * few minutes for the sun and 45 for the moon, using a near helper that compares instants rather
 * than zones.
 */
package au.id.jessel.util

import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.junit.jupiter.api.Test

/** Expected times are London almanac figures for Greenwich, allowing a few minutes. */
class DateTimeHelperTest {
  static final DateTimeZone london = DateTimeZone.forID('Europe/London')
  /**
   * The constructor takes name, longitude, then latitude.
   */
  DateTimeHelper greenwich = new DateTimeHelper('Greenwich', 0, 51.4769)

  private static void near(DateTime actual, DateTime expected, int minutes = 3) {
    // Compares milliseconds, so results in different zones still match; the default allowance is 3
    // minutes.
    assert Math.abs(actual.millis - expected.millis) <= minutes * 60000L, "$actual is not near $expected"
  }

  private static DateTime utc(int y, int m, int d, int h, int n) {
    new DateTime(y, m, d, h, n, DateTimeZone.UTC)
  }

  @Test
  void sunriseAndSunsetForADate() {
    // summer solstice 2024: 04:43 and 21:21 BST; winter solstice: 08:04 and 15:53 GMT
    near(greenwich.sunriseFor(2024, 6, 21), utc(2024, 6, 21, 3, 43))
    near(greenwich.sunsetFor(2024, 6, 21), utc(2024, 6, 21, 20, 21))
    def rise = greenwich.sunriseFor(2024, 6, 21, london)
    // When a zone is passed, the result is given in that zone, so 03:43 UTC reads as hour 4 in
    // London.
    assert rise.zone == london && rise.hourOfDay == 4
    near(greenwich.sunriseFor(2024, 12, 21), utc(2024, 12, 21, 8, 4))
    near(greenwich.sunsetFor(2024, 12, 21, london), utc(2024, 12, 21, 15, 53))
  }

  @Test
  void nextSunRiseAndSetAndWhetherTheSunIsUp() {
    def noon = new DateTime(2024, 6, 21, 13, 0, london)
    near(greenwich.nextSunSet(noon), utc(2024, 6, 21, 20, 21))
    // From 13:00 BST, the next sunrise falls on the following day; the result keeps the argument's
    // London zone.
    near(greenwich.nextSunRise(noon), utc(2024, 6, 22, 3, 43))
    assert greenwich.nextSunRise(noon).zone == london
    assert greenwich.isSunUp(noon)
    assert !greenwich.isSunUp(utc(2024, 6, 22, 0, 0))
  }

  @Test
  void nextMoonRiseAndSetAndWhetherTheMoonIsUp() {
    // full moon 2024-09-18 02:34 UTC: up through the night, setting near sunrise and rising near sunset
    def night = utc(2024, 9, 17, 23, 0)
    assert greenwich.isMoonUp(night)
    def set = greenwich.nextMoonSet(night)
    // Moon times are checked only loosely, within 45 minutes either side of the sun's times.
    near(set, greenwich.sunriseFor(2024, 9, 18), 45)
    near(greenwich.nextMoonRise(night), greenwich.sunsetFor(2024, 9, 18), 45)
    assert !greenwich.isMoonUp(set.plusHours(1))
  }

  @Test
  void moonIlluminationWhileUpAndZeroWhileDown() {
    assert greenwich.moonIllumPercent(utc(2024, 9, 18, 2, 30)) >= 98
    // At noon the moon is below the horizon, so a nearly full moon still reads 0.
    assert greenwich.moonIllumPercent(utc(2024, 9, 18, 12, 0)) == 0
  }

  @Test
  void percentOfNightWithItsDaylightBranches() {
    // sunset 20:21, sunrise 03:43 UTC: midnight lies 219 of 442 minutes in
    assert greenwich.percentOfNight(utc(2024, 6, 22, 0, 0)) in 47..51
    // Afternoon daylight before sunset reads 0, and morning daylight after sunrise reads 100.
    assert greenwich.percentOfNight(utc(2024, 6, 21, 15, 0)) == 0
    assert greenwich.percentOfNight(utc(2024, 6, 21, 9, 0)) == 100
  }
}
