/*
 * Stand-in for the Sputnik astronomy library (uk.me.chiandh.Sputnik), which no registry serves:
 * the moon, its rise, set and illuminated fraction computed by commons-suncalc.
 */
package uk.me.chiandh.Sputnik

import org.shredzone.commons.suncalc.MoonIllumination
import org.shredzone.commons.suncalc.MoonTimes

class Moon extends NamedObject {
  protected Object computeRiseSet(Telescope telescope) {
    MoonTimes.compute().on(instant).utc()
        .at(telescope.latitude, telescope.longitude).elevation(telescope.height)
        .execute()
  }

  /**
   * Fills element 4 with the illuminated fraction of the disk (0 to 1) at the instant of the last
   * Update, seen from the telescope's site; the other elements are left as they are.
   */
  void GetPhysics(double[] physics, Telescope telescope) {
    physics[4] = MoonIllumination.compute().on(instant)
        .at(telescope.latitude, telescope.longitude).elevation(telescope.height)
        .execute().fraction
  }
}
