// Prints each Anabat file's header, and the sun and moon around its recording where it has a position.
// Run with the Anabat files or folders as arguments (see README.md).
import au.id.jessel.anabat.AnabatDataFileset
import au.id.jessel.util.DateTimeHelper

new AnabatDataFileset(args as List).each { anabat, file ->
  println "${file.name}: location ${anabat.location}, species ${anabat.species.join(',')}, " +
          "recorded ${anabat.dateRecorded}, latitude ${anabat.latitude}, longitude ${anabat.longitude}"
  if (anabat.latitude != null && anabat.longitude != null) {
    def site = new DateTimeHelper(anabat.location, anabat.longitude as double, anabat.latitude as double)
    def recorded = anabat.dateRecorded
    println "  sunset ${site.nextSunSet(recorded.minusDays(1))}, sunrise ${site.nextSunRise(recorded)}, " +
            "night ${site.percentOfNight(recorded)}%, moon ${site.moonIllumPercent(recorded)}%"
  }
}
