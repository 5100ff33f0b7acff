/*
 * Builds a synthetic 400-byte version 132 Anabat header and checks AnabatDataFile against it. It
 * checks that parse reads each field, that setters change the object so asByteArray and a fresh
 * parse give the edits back, and that other versions, read-only fields and out-of-range values
 * raise exceptions. Every test parses its own new copy from header(), so edits in one test never
 * reach another.
 */
package au.id.jessel.anabat

import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.LocalDate
import org.junit.jupiter.api.Test

import static org.junit.jupiter.api.Assertions.assertThrows

class AnabatDataFileTest {
  /**
   * Receives six date-time parts and answers a zone ID, so dates parsed with it land in Sydney
   * time; files parsed without it come back in UTC, as the round-trip test checks.
   */
  static final Closure sydney = { y, m, d, h, n, s -> 'Australia/Sydney' }

  /** Builds the header of a version 132 Anabat file, field by field at the format's offsets. */
  static byte[] header() {
    byte[] data = new byte[400]
    // Copies the text's bytes in from the offset; bytes it doesn't reach stay zero, and the parsed
    // values show that this zero padding is dropped.
    def put = { int offset, String text -> text.bytes.eachWithIndex { byte b, int i -> data[offset + i] = b } }
    data[3] = (byte) 132
    put(6, 'TAPE1')
    put(14, '20240315')
    put(22, 'Site A')
    put(62, 'Ab, Cd ,Ef')
    put(112, 'SD1')
    put(128, 'x S=3 Vbat=12.5 T(C)=21.0')
    data[286] = 8
    // 2024-03-15 21:30:45, 12 hundredths and 3456 microseconds, little-endian year and micros
    [0xE8, 0x07, 3, 15, 21, 30, 45, 12, 0x80, 0x0D].eachWithIndex { int v, int i -> data[288 + i] = (byte) v }
    put(304, 'WGS84')
    put(314, 'S3386000')
    // A flag byte the tests expect as 0x20 while a position is set and 0 once it is cleared.
    data[322] = 0x20
    put(323, 'E15121000')
    put(332, '  57')
    return data
  }

  @Test
  void parsesEveryHeaderField() {
    // The recorded time's 123 ms comes from 12 hundredths (120 ms) plus 3456 microseconds cut to 3
    // ms. Species are split on commas and trimmed, and battery and temperature are read from the
    // note's Vbat= and T(C)= tokens.
    def anabat = new AnabatDataFile(sydney).parse(header())
    assert anabat.tape == 'TAPE1'
    assert anabat.headerDate == new LocalDate(2024, 3, 15)
    assert anabat.location == 'Site A'
    assert anabat.species == ['Ab', 'Cd', 'Ef']
    assert anabat.spec == 'SD1'
    assert anabat.note == 'x S=3 Vbat=12.5 T(C)=21.0'
    assert anabat.batteryVoltage == 12.5
    assert anabat.temperature == 21.0
    assert anabat.divRatio == 8
    assert anabat.dateRecorded == new DateTime(2024, 3, 15, 21, 30, 45, 123, DateTimeZone.forID('Australia/Sydney'))
    assert anabat.gpsDatum == 'WGS84'
    assert anabat.latitude == -33.86
    assert anabat.longitude == 151.21
    assert anabat.altitude == 57
  }

  @Test
  void setterEditsComeBackInTheBytes() {
    byte[] original = header()
    def anabat = new AnabatDataFile().parse(original)
    anabat.location = 'Site B'
    anabat.spec = 'SD2'
    anabat.tape = 'TAPE2'
    anabat.species = ['Xy']
    // addSpecies appends to the replaced list, so after Zz is removed, Xy and Ab remain in that
    // order.
    anabat.addSpecies('Zz')
    anabat.addSpecies('Ab')
    anabat.removeSpecies('Zz')
    anabat.setLatLong('AGD66', -5.00123, -120.5)
    // -999 is accepted, while -1000 and 10000 are refused in the next test.
    anabat.altitude = -999
    anabat.headerDate = new LocalDate(2023, 1, 2)
    anabat.note = 'short note'

    assert anabat.note == 'short note'
    def again = new AnabatDataFile().parse(anabat.asByteArray())
    assert again.location == 'Site B'
    assert again.spec == 'SD2'
    assert again.tape == 'TAPE2'
    assert again.species == ['Xy', 'Ab']
    assert again.gpsDatum == 'AGD66'
    assert again.latitude == -5.00123
    assert again.longitude == -120.5
    // The flag byte is set again whenever a position is written.
    assert again.asByteArray()[322] == 0x20
    assert again.altitude == -999
    assert again.headerDate == new LocalDate(2023, 1, 2)
    assert again.note == 'short note'
    // When parsed without a zone closure, the recording date is in UTC.
    assert again.dateRecorded.zone == DateTimeZone.UTC
    // the caller's array is left as it was
    assert new AnabatDataFile().parse(original).location == 'Site A'
  }

  @Test
  void refusesOtherVersionsAndReadOnlyOrOutOfRangeValues() {
    byte[] data = header()
    data[3] = (byte) 131
    assertThrows(UnsupportedOperationException) { new AnabatDataFile().parse(data) }

    def anabat = new AnabatDataFile().parse(header())
    // divRatio and dateRecorded refuse every assignment.
    assertThrows(UnsupportedOperationException) { anabat.divRatio = 4 }
    assertThrows(UnsupportedOperationException) { anabat.dateRecorded = DateTime.now() }
    assertThrows(IllegalArgumentException) { anabat.altitude = 10000 }
    assertThrows(IllegalArgumentException) { anabat.altitude = -1000 }
    // A refused setter leaves the earlier value in place.
    assert anabat.altitude == 57
  }

  @Test
  void clearingThePositionEmptiesItsFieldsAndFlag() {
    def anabat = new AnabatDataFile().parse(header())
    // Null datum, latitude and longitude clear the position together.
    anabat.setLatLong(null, null, null)
    anabat.altitude = null

    def again = new AnabatDataFile().parse(anabat.asByteArray())
    assert again.latitude == null
    assert again.longitude == null
    assert again.altitude == null
    // The cleared datum reads back as an empty string, not null.
    assert again.gpsDatum == ''
    assert again.asByteArray()[322] == 0
  }

  @Test
  void longNoteIsSplitBetweenWordsOverItsTwoFields() {
    def anabat = new AnabatDataFile().parse(header())
    // first is 71 characters and the whole note 102, more than the 73 bytes from 128 to 200. The
    // split therefore falls at the space after the b's, which puts the 30 c's in the 80-byte field
    // from 201 to 280.
    String first = ('a' * 60) + ' ' + ('b' * 10)
    String note = first + ' ' + ('c' * 30)
    anabat.note = note

    byte[] bytes = anabat.asByteArray()
    assert new String(bytes[128..200] as byte[]).trim() == first
    assert new String(bytes[201..280] as byte[]).trim() == 'c' * 30
    // Parsing joins the two fields with one space, so the note comes back unchanged.
    assert new AnabatDataFile().parse(bytes).note == note
  }
}
