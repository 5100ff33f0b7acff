/*
 * Computes sunrise, sunset, moonrise and moonset, moon illumination and how far a moment lies
 * through the night, all for one fixed site. One Telescope object holds both the site and the
 * current UT instant, and the sun and moon calculators share it. Each query writes its time into
 * that Telescope as UTC, updates the sun or moon from it, and asks Sputnik for the next rise or
 * set. The Sputnik result is then turned back into a Joda DateTime in the caller's zone. Because
 * each call overwrites the shared instant, calls on one instance must not overlap.
 */
package au.id.jessel.util

import groovy.transform.Memoized
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.Duration

import uk.me.chiandh.Sputnik.Moon
import uk.me.chiandh.Sputnik.NamedObject
import uk.me.chiandh.Sputnik.Sun
import uk.me.chiandh.Sputnik.Telescope
import uk.me.chiandh.Sputnik.Times

class DateTimeHelper {
    Telescope location
    Sun sun = new Sun()
    Moon moon = new Moon()
    DateTimeZone utcTZ = DateTimeZone.UTC

    /**
     * Longitude and latitude are given in degrees and converted to radians, and the height is
     * fixed at 0.
     */
    DateTimeHelper(String locname, double longitude, double latitude) {
        location = new Telescope()
        location.Init()
        location.SetGeodetic(locname,
                Math.toRadians(longitude), Math.toRadians(latitude),
                0)
        sun.Init()
        moon.Init()
    }

    /**
     * The sunset search starts a day earlier, so it finds the sunset that began this night.
     * Example: sunset 18:00 and sunrise 06:00 give 720 minutes of night, so 21:00 yields
     * 180*100/720 = 25.
     */
    int percentOfNight(DateTime dateTime) {
        DateTime sunset = nextSunSet(dateTime.minusDays(1))
        DateTime sunrise = nextSunRise(dateTime)
        def night = new Duration(sunset, sunrise)
        // A span longer than a day means dateTime falls in daylight, between yesterday's sunset
        // and tomorrow's sunrise. Afternoon times give 0 and morning times give 100.
        if (night.standardHours > 24) {
            return dateTime.hourOfDay >= 12 ? 0 : 100
        }
        def afterSunset = new Duration(sunset, dateTime)

        (afterSunset.standardMinutes * 100.0 / night.standardMinutes) as int
    }

    DateTime sunsetFor(int year, int month, int day,
                       DateTimeZone zone = utcTZ) {
        sunSetRiseFor(year, month, day, false, zone)
    }

    DateTime sunriseFor(int year, int month, int day,
                        DateTimeZone zone = utcTZ) {
        sunSetRiseFor(year, month, day, true, zone)
    }

    /**
     * Calculate sunset/sunrise for the given date using the given timezone
     * @return DateTime representing sunset/sunrise time for the given date and time zone
     */
    @Memoized
    private DateTime sunSetRiseFor(int year, int month, int day, boolean forRise,
                                   DateTimeZone zone = utcTZ) {
        // set location date/time to 02:00 UTC (if calculating sunrise) or 14:00 UTC
        // (if calculating sunset) on request date
        location.SetUT(year, month, day, forRise ? 2 : 14, 0, 0)
        sun.Update(location)
        def result = sun.NextRiseSet(location, NamedObject.RISESUN, forRise)
        // Seconds are dropped, and the date is taken from the request rather than from Sputnik's
        // result.
        double[] resultTime = new double[3]
        result.GetUThms(resultTime)
        // the hours and minutes of UTC rise/set time on the given date
        final DateTime sunRiseSet = new DateTime(year, month, day,
                resultTime[0] as int, resultTime[1] as int, 0,
                utcTZ)
        // withZone keeps the same instant and changes only how it is shown.
        zone == utcTZ ? sunRiseSet : sunRiseSet.withZone(zone)
    }

    /**
     * Below the horizon the result is 0; otherwise the fraction is scaled to a percent and
     * truncated.
     */
    int moonIllumPercent(DateTime dateTime) {
        if (!isMoonUp(dateTime)) {
            return 0
        }
        double[] moonInfo = getMoonInfo(dateTime)
        (moonInfo[4] * 100) as int
    }

    /**
     * The moon is up when its next set comes before its next rise.
     */
    boolean isMoonUp(DateTime dateTime) {
        DateTime nextRise = nextMoonRise(dateTime)
        DateTime nextSet = nextMoonSet(dateTime)
        nextRise.isAfter(nextSet)
    }

    DateTime nextMoonRise(DateTime dateTime) {
        nextMoonRiseSet(dateTime, true)
    }

    DateTime nextMoonSet(DateTime dateTime) {
        nextMoonRiseSet(dateTime, false)
    }

    /**
     * The result is returned in the same zone as the input.
     */
    private DateTime nextMoonRiseSet(DateTime dateTime, boolean forRise) {
        setLocationDateTime(dateTime)
        moon.Update(location)
        def result = moon.NextRiseSet(location, NamedObject.RISESUN, forRise)
        sputnikTimes2DateTime(result).withZone(dateTime.zone)
    }

    /**
     * The same test as isMoonUp: the sun is up if it sets before it next rises.
     */
    boolean isSunUp(DateTime dateTime) {
        DateTime nextRise = nextSunRise(dateTime)
        DateTime nextSet = nextSunSet(dateTime)
        nextRise.isAfter(nextSet)
    }

    DateTime nextSunRise(DateTime dateTime) {
        nextSunRiseSet(dateTime, true)
    }

    DateTime nextSunSet(DateTime dateTime) {
        nextSunRiseSet(dateTime, false)
    }

    private DateTime nextSunRiseSet(DateTime dateTime, boolean forRise) {
        setLocationDateTime(dateTime)
        sun.Update(location)
        def result = sun.NextRiseSet(location, NamedObject.RISESUN, forRise)
        sputnikTimes2DateTime(result).withZone(dateTime.zone)
    }

    /**
     * Get physical data of the moon at the given time; element 4 is used
     * as the illuminated fraction of the lunar disk
     * @param dateTime DateTime for which to calculate moon information
     * @return double array filled by the moon's GetPhysics call
     */
    @Memoized
    private double[] getMoonInfo(DateTime dateTime) {
        setLocationDateTime(dateTime)
        moon.Update(location)
        double[] moonInfo = new double[9]
        moon.GetPhysics(moonInfo, location)
        moonInfo
    }

    private void setLocationDateTime(DateTime dateTime) {
        // SetUT expects UT fields, so a non-UTC input is converted first.
        final DateTime utc = dateTime.zone == utcTZ ? dateTime : dateTime.withZone(utcTZ)
        location.SetUT(utc.year, utc.monthOfYear, utc.dayOfMonth,
                utc.hourOfDay, utc.minuteOfHour, utc.secondOfMinute)
    }

    /**
     * Builds a UTC DateTime to whole seconds from Sputnik's date and UT fields. The int casts
     * truncate any fractional part.
     */
    @Memoized
    private DateTime sputnikTimes2DateTime(Times sputnikTimes) {
        double[] resultDate = new double[3]
        double[] resultTime = new double[3]
        sputnikTimes.GetDate(resultDate)
        sputnikTimes.GetUThms(resultTime)
        new DateTime(resultDate[0] as int, resultDate[1] as int, resultDate[2] as int,
                resultTime[0] as int, resultTime[1] as int, resultTime[2] as int,
                utcTZ)
    }
}
