/*
 * Stand-in for the Sputnik astronomy library (uk.me.chiandh.Sputnik), which no registry serves:
 * the sun, its rise and set computed by commons-suncalc.
 */
package uk.me.chiandh.Sputnik

import org.shredzone.commons.suncalc.SunTimes

class Sun extends NamedObject {
  protected Object computeRiseSet(Telescope telescope) {
    SunTimes.compute().on(instant).utc()
        .at(telescope.latitude, telescope.longitude).elevation(telescope.height)
        .execute()
  }
}
