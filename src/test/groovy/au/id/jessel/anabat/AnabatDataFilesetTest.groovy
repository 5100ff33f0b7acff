/*
 * Writes header copies into a temporary folder and checks that AnabatDataFileset finds Anabat
 * files there and in subfolders. It checks that each file is handed to a closure along with its
 * File, and that eachWithSave writes the edits back to disk.
 */
package au.id.jessel.anabat

import org.joda.time.DateTimeZone
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class AnabatDataFilesetTest {
  @TempDir
  File dir

  /**
   * Two Anabat files, one nested a level down, sit beside a text file that the fileset is expected
   * to skip.
   */
  private void writeFiles() {
    new File(dir, 'a.12#').bytes = AnabatDataFileTest.header()
    new File(dir, 'sub').mkdir()
    new File(dir, 'sub/b.34#').bytes = AnabatDataFileTest.header()
    new File(dir, 'notes.txt').text = 'not an Anabat file'
  }

  @Test
  void eachHandsOnEveryAnabatFileInFoldersAndSubfolders() {
    writeFiles()
    def seen = [:]
    new AnabatDataFileset([dir.path], AnabatDataFileTest.sydney).each { AnabatDataFile anabat, File file ->
      seen[file.name] = anabat
    }
    assert seen.keySet() == ['a.12#', 'b.34#'] as Set
    assert seen.values()*.location == ['Site A', 'Site A']
    // The zone closure given to the fileset reaches every parse.
    assert seen.values()*.dateRecorded*.zone == [DateTimeZone.forID('Australia/Sydney')] * 2
  }

  @Test
  void eachWithSaveWritesTheEditsBackToEachFile() {
    writeFiles()
    File single = new File(dir, 'a.12#')
    // The list holds a File rather than a path string; only that file is changed, and it keeps its
    // 400 bytes.
    new AnabatDataFileset([single]).eachWithSave { anabat, file -> anabat.location = 'Moved' }

    assert new AnabatDataFile().parse(single.bytes).location == 'Moved'
    assert single.length() == 400
    assert new AnabatDataFile().parse(new File(dir, 'sub/b.34#').bytes).location == 'Site A'
  }
}
