/*
 * Stand-in for the Sputnik astronomy library (uk.me.chiandh.Sputnik), which no registry serves:
 * the observer's site and the current UT instant, which Sun and Moon read.
 */
package uk.me.chiandh.Sputnik

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneOffset

class Telescope {
  String name
  /** Site latitude and longitude in degrees, height in metres */
  double latitude
  double longitude
  double height
  Instant instant

  void Init() {
    SetGeodetic('', 0, 0, 0)
    instant = Instant.EPOCH
  }

  /** Longitude and latitude are given in radians. */
  void SetGeodetic(String name, double longitude, double latitude, double height) {
    this.name = name
    this.longitude = Math.toDegrees(longitude)
    this.latitude = Math.toDegrees(latitude)
    this.height = height
  }

  void SetUT(int year, int month, int day, int hour, int minute, int second) {
    instant = LocalDateTime.of(year, month, day, hour, minute, second).toInstant(ZoneOffset.UTC)
  }
}
