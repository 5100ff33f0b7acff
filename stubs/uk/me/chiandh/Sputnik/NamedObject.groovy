/*
 * Stand-in for the Sputnik astronomy library (uk.me.chiandh.Sputnik), which no registry serves:
 * what Sun and Moon share. It holds the instant taken from a Telescope and answers the next rise
 * or set after it; the computing is handed on to commons-suncalc.
 */
package uk.me.chiandh.Sputnik

import java.time.Instant

abstract class NamedObject {
  /** The usual rise/set horizon: the upper limb on the horizon, refraction included. The only kind offered. */
  static final int RISESUN = 0

  /** The UT instant taken from the telescope by Update */
  protected Instant instant

  void Init() {
    instant = null
  }

  void Update(Telescope telescope) {
    instant = telescope.instant
  }

  /**
   * The first rise (forRise true) or set after the instant of the last Update, at the telescope's site.
   */
  Times NextRiseSet(Telescope telescope, int kind, boolean forRise) {
    def riseSet = computeRiseSet(telescope)
    new Times(forRise ? riseSet.rise : riseSet.set)
  }

  /** Returns commons-suncalc's times for the telescope's site, searched from the stored instant */
  protected abstract Object computeRiseSet(Telescope telescope)
}
