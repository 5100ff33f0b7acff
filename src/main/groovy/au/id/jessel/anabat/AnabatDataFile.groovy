/*
 * Wraps a copy of an Anabat data file's bytes and exposes its header as properties. parse checks
 * the format version at byte 3, copies the array and decodes each text and binary header field
 * from fixed offsets into the properties. The setters write changes back into that same copy at
 * the same offsets, padding or truncating to each field's width, so asByteArray yields the edited
 * file. parse must run before any setter or read helper, since they all index into the array it
 * stores. The recording time zone comes from a closure given to the constructor.
 */
package au.id.jessel.anabat

import java.math.BigDecimal
import java.nio.ByteBuffer
import java.nio.ByteOrder

import org.jetbrains.annotations.NotNull
import org.jetbrains.annotations.Nullable
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.LocalDate

/**
 * Utility class that provides direct access to the data and header fields in an Anabat data file
 */
public class AnabatDataFile {
  /**
   * The list of species to which the file data applies (max 50 bytes).<p>
   * Note: When writing this field the length is checked to ensure it falls within an acceptable range.
   */
  List<String> species
  /** Location code (max 40 bytes) */
  String location
  /**
   * Additional free text notes for the file (max 73 + 80 bytes).<p>
   * Note: This field is the concatenation of two consecutive fields in an Anabat data file.<br>
   * Note: When writing this field the length is checked to ensure it falls within an acceptable range. Note that the
   * maximum notes length, 73+80 = 153, is relatively small and it is shared with other software fields such as the
   * information on the battery voltage and temperature.<p>
   */
  String note
  /** The date and time at which this recording took place. Time-zone is supported as a non-standard extension. */
  DateTime dateRecorded
  /** The date in the text header of the data file. This value should be the same as the dateRecorded field. */
  LocalDate headerDate
  /** Anabat file code for the Division Ratio (i.e. the number of division used to time expand the data). Read only. */
  Integer divRatio
  /** The tape and title of the Anabat data file (max 8 bytes) */
  String tape
  /** The specification of the recording device (max 16 bytes) */
  String spec
  /** The GPS datum used for Lat/Long (max 10 bytes) */
  String gpsDatum
  /** The GPS latitude position for the recording device in decimal degrees */
  BigDecimal latitude
  /** The GPS longitude position for the recording device in decimal degrees */
  BigDecimal longitude
  /** The altitude of the recording device in metres above the sea-level */
  Integer altitude
  /** The battery voltage of the device as sometimes recorded in the Note field */
  BigDecimal batteryVoltage
  /** The temperature of the device, in celsius, as sometimes recorded in the Note field */
  BigDecimal temperature
  /** Calculates the time-zone id for the recorded date and time */
  private Closure calcTimeZone
  /** The maximum length of the location field in bytes */
  private static final Integer locationMaxSize = 40
  /** The maximum length of the species field in bytes */
  private static final Integer speciesMaxSize = 50
  /** The maximum length of the spec field in bytes */
  private static final Integer specMaxSize = 16
  /** The maximum length of the first notes field in bytes */
  private static final Integer note1MaxSize = 73
  /** The maximum length of the second notes field in bytes */
  private static final Integer note2MaxSize = 80
  /** The maximum length of the tape field in bytes */
  private static final Integer tapeMaxSize = 8
  /** The maximum length of the gps datum field in bytes */
  private static final Integer gpsDatumMaxSize = 10
  /** The only Anabat data version that is currently supported */
  private static final Integer dataFileVersion = 132
  /** Offset of the text header fields in the file */
  private static final Integer textHeaderOffset = 6

  /** the raw data and header array. */
  private byte[] rawData

  /**
   * Constructor with no data that uses UTC time zone.
   */
  AnabatDataFile() {
    // Passing null makes the other constructor fall back to its UTC closure.
    this(null)
  }

  /**
   * Constructor with no data and a user specified calcTimeZone.
   */
  AnabatDataFile(final Closure calcTimeZone) {
    // The closure receives year, month, day, hour, minute and second as read from the binary date
    // block and must return a Joda time-zone id; a null argument is Groovy-false, so the default
    // answers 'UTC'.
    this.calcTimeZone = calcTimeZone ?: { y, m, d, h, n, s -> 'UTC' }
  }

  /**
   * Reads the supplied data. Throws UnsupportedOperationException if the data does not have the correct Anabat file
   * format version.
   *
   * @param data byte[] containing header and data bytes
   */
  @NotNull
  AnabatDataFile parse(@NotNull final byte[] data) {
    // Byte 3 is read as unsigned through bytesToInt, so a stored 0x84 gives 132 rather than a
    // negative byte value.
    def version = fileVersion(data)
    if (version != dataFileVersion) {
      throw new UnsupportedOperationException("Data file version $version not supported")
    }

    // The clone means setters edit this object's copy and never the caller's array; it must be
    // stored before the read helpers below, which all index rawData.
    rawData = data.clone()
    // Inside the class these assignments set the fields directly in Groovy, so they bypass setters
    // such as setDivRatio and setDateRecorded that throw.
    species = readSpecies()
    location = readLocation()
    tape = readTape()
    // Taken from the caller's array at byte 286 as a signed byte value, without going through
    // bytesToInt.
    divRatio = data[286]
    gpsDatum = fetchHeaderStringField(304, gpsDatumMaxSize)
    latitude = readLatitude()
    longitude = readLongitude()
    altitude = readAltitude()
    note = readNote()
    // dateRecorded comes from the binary block and headerDate from the text header; they are read
    // independently and not cross-checked.
    dateRecorded = readDateRecorded()
    headerDate = readHeaderDate()
    spec = readHeaderSpec()

    // Try and read voltage and temperature from note
    if (note) {
      // Captures three groups: the digits after S=, the battery voltage after Vbat= and the
      // temperature after T(C)=; a note "x S=3 Vbat=12.5 T(C)=21.0" yields 12.5 and 21.0. Without
      // a match both properties keep their previous values.
      def batteryStatusRegex = ".*S=\\s*(\\d*)\\s+Vbat=\\s*([0-9\\.]+)\\s+T\\(C\\)=\\s*([0-9\\.]+).*"
      def matcher = note =~ batteryStatusRegex
      if (matcher.matches()) {
        // matcher[0] is the group list of the whole match, so indexes 2 and 3 are the voltage and
        // temperature groups.
        batteryVoltage = matcher[0][2] as BigDecimal
        temperature = matcher[0][3] as BigDecimal
      }
    }

    return this
  }

  @Nullable
  byte[] asByteArray() {
    // Returns the internal array itself, so it reflects every setter call made since parse and is
    // null until parse has run.
    return rawData
  }

  //----------------------------------------------------------------------------------------------

  @NotNull
  protected Integer fileVersion(@NotNull final byte[] dataArray) {
    return bytesToInt(dataArray[3])
  }

  //----------------------------------------------------------------------------------------------

  @NotNull
  protected List<String> readSpecies() {
    String speciesStr = fetchHeaderStringField(textHeaderOffset + 56, speciesMaxSize)
    // The field is comma-separated; "Ab, Cd ,Ef" becomes [Ab, Cd, Ef], and blank text gives an
    // empty list.
    return speciesStr ? speciesStr.split(",")*.trim().asList() : []
  }

  Object setSpecies(@Nullable final List<String> speciesList) {
    // Copying keeps later add and remove calls from changing the caller's list; null or empty
    // clears the field.
    species = speciesList ? new ArrayList<String>(speciesList) : []
    return writeSpeciesList()
  }

  Object addSpecies(@NotNull final String newSpecies) {
    species << newSpecies
    return writeSpeciesList()
  }

  Object removeSpecies(@NotNull final String oldSpecies) {
    // Groovy's list minus drops every equal entry, so all duplicates of the name go.
    species = species - oldSpecies
    return writeSpeciesList()
  }

  private Object writeSpeciesList() {
    def speciesStr = species.join(',')
    // Entries are joined with a bare comma and cut to 50 characters as one string, so a long list
    // can lose part of an entry in the bytes while the species property keeps the whole list.
    return storeStringData(checkStringLength(speciesStr, speciesMaxSize), textHeaderOffset + 56, speciesMaxSize)
  }

  //----------------------------------------------------------------------------------------------

  @NotNull
  protected String readLocation() {
    // Location occupies bytes 22 to 61 of the file.
    return fetchHeaderStringField(textHeaderOffset + 16, locationMaxSize)
  }

  //----------------------------------------------------------------------------------------------

  @NotNull
  protected String fetchHeaderStringField(@NotNull final Integer offset, @NotNull final Integer length) {
    byte[] data = fetchHeaderField(offset, length)
    // Decodes with the platform default charset; trim also strips the zero bytes storeData uses as
    // padding, since they fall below the space character.
    return new String(data).trim()
  }

  //----------------------------------------------------------------------------------------------

  @NotNull
  protected byte[] fetchHeaderField(@NotNull final Integer offset, @NotNull final Integer length) {
    // end is inclusive, so offset 6 with length 8 copies bytes 6 to 13.
    Integer end = offset + length - 1
    return rawData[offset..end] as byte[]
  }

  //----------------------------------------------------------------------------------------------

  @NotNull
  protected String readTape() {
    return fetchHeaderStringField(textHeaderOffset, tapeMaxSize)
  }

  //----------------------------------------------------------------------------------------------

  @Nullable
  protected BigDecimal readLatitude() {
    def ns = fetchHeaderField(314, 1)[0]
    // A zero hemisphere byte marks an absent latitude.
    if (ns == 0) {
      return null
    }
    if (ns != "S" && ns != "N") {
      throw new UnsupportedOperationException("Unsupported positioning data detected. Only Lat/Long supported.")
    }
    // Latitude is stored as a hemisphere byte at 314, two degree characters at 315 and five
    // fraction digits at 317, eight bytes in all.
    def degrees = fetchHeaderStringField(315, 2)
    def decimals = fetchHeaderStringField(317, 5)
    def latStr = (ns == "S") ? "-" : ""
    latStr = "${latStr}${degrees}.${decimals}"
    return new BigDecimal(latStr)
  }

  private Object setLatitude(@Nullable final BigDecimal lat) {
    latitude = lat

    if (lat) {
      // Zero is Groovy-false, so a latitude of exactly 0 takes the clearing branch below, like
      // null.
      String hemisphere = lat.signum() > 0 ? "N" : "S"
      Integer degreesInt = lat.abs().intValue()
      // Example: -5.00123 gives hemisphere S, degrees "5" and fraction 0.00123 × 100000 = 123,
      // padded to "00123"; digits past the fifth decimal are dropped by intValue.
      String degrees = degreesInt.toString()
      // Keep leading zeros of the fraction, the field is read back as the digits after the decimal point
      String decimals = ((lat.abs() - degreesInt) * 100000).intValue().toString().padLeft(5, '0')

      // A one-digit degree leaves a zero byte in the second position, which the reader's trim
      // removes.
      storeData(hemisphere.bytes, 314, 1)
      storeData(degrees.bytes, 315, 2)
      return storeData(decimals.bytes, 317, 5)
    }

    // Clears all eight latitude bytes, hemisphere included, so readLatitude returns null.
    return storeData(null, 314, 8)
  }

  //----------------------------------------------------------------------------------------------

  @Nullable
  protected BigDecimal readLongitude() {
    def we = fetchHeaderField(323, 1)[0] as Character
    if (we == "\u0000") {
      return null
    }
    if (we != "W" && we != "E") {
      throw new UnsupportedOperationException("Unsupported positioning data detected. Only Lat/Long supported.")
    }
    // Longitude mirrors latitude with three degree characters: hemisphere at 323, degrees 324 to
    // 326, fraction 327 to 331.
    def degrees = fetchHeaderStringField(324, 3)
    def decimals = fetchHeaderStringField(327, 5)
    def longStr = (we == "W") ? "-" : ""
    longStr = "${longStr}${degrees}.${decimals}"
    return new BigDecimal(longStr)
  }

  private Object setLongitude(@Nullable final BigDecimal lng) {
    longitude = lng

    if (lng) {
      // As with latitude, exactly 0 is Groovy-false and clears the field.
      String hemisphere = lng.signum() > 0 ? "E" : "W"
      Integer degreesInt = lng.abs().intValue()
      String degrees = degreesInt.toString()
      // Keep leading zeros of the fraction, the field is read back as the digits after the decimal point
      String decimals = ((lng.abs() - degreesInt) * 100000).intValue().toString().padLeft(5, '0')

      storeData(hemisphere.bytes, 323, 1)
      storeData(degrees.bytes, 324, 3)
      return storeData(decimals.bytes, 327, 5)
    }

    // Nine bytes span the hemisphere, three degree characters and five fraction digits.
    return storeData(null, 323, 9)
  }

  Object setLatLong(@Nullable final String datum,
                    @Nullable final BigDecimal lat,
                    @Nullable final BigDecimal lng) {
    // Datum, both coordinates and the flag byte are written together here through the private
    // setters.
    setGpsDatum(datum)
    setLatitude(lat)
    // The flag below needs both values to be Groovy-true, so one missing or zero coordinate stores
    // 0x00 while the other coordinate is still written.
    setLongitude(lng)

    // Flag byte marking that a position is present
    return rawData[322] = (lat && lng ? 0x20 : 0x00) as byte
  }

  //----------------------------------------------------------------------------------------------

  @Nullable
  protected Integer readAltitude() {
    // Altitude is four text characters at bytes 332 to 335; "  57" trims to "57" and reads as 57,
    // while blank or zero-filled bytes give null.
    def altStr = fetchHeaderStringField(332, 4)
    if (!altStr) {
      return null
    }
    return altStr.toInteger()
  }

  Object setAltitude(@Nullable final Integer alt) {
    if (alt == null) {
      storeData(null, 332, 4)
    } else {
      // The bounds match the four-character field: "-999" and "9999" are the widest values that
      // fit.
      if (alt < -999 || alt > 9999) {
        throw new IllegalArgumentException("Altitude must be between -999 and 9999 metres")
      }
      // Left-padding with spaces right-aligns the number, so 57 becomes "  57".
      byte[] altBytes = alt.toString().padLeft(4).bytes
      storeData(altBytes, 332, 4)
    }
    altitude = alt
    return alt
  }

  //----------------------------------------------------------------------------------------------

  @NotNull
  protected String readNote() {
    // Put the notes back together
    def part1 = fetchHeaderStringField(textHeaderOffset + 122, note1MaxSize)
    // The note spans bytes 128 to 200 and 201 to 280; joining with one space and trimming means an
    // empty second part leaves no trailing space.
    def part2 = fetchHeaderStringField(textHeaderOffset + 122 + note1MaxSize, note2MaxSize)
    return "${part1} ${part2}".trim()
  }

  //----------------------------------------------------------------------------------------------

  @NotNull
  protected String readHeaderSpec() {
    // Spec is read from bytes 112 to 127.
    fetchHeaderStringField(textHeaderOffset + 106, specMaxSize)
  }

  //----------------------------------------------------------------------------------------------

  @NotNull
  protected DateTime readDateRecorded() {
    // The block at 288 holds a two-byte little-endian year, one byte each for month, day, hour,
    // minute, second and hundredths, then a two-byte microsecond count.
    byte[] dateFields = fetchHeaderField(288, 10)
    Integer year = bytesToInt(dateFields[0..1] as byte[])
    Integer month = dateFields[2] as Integer
    Integer day = dateFields[3] as Integer
    Integer hour = dateFields[4] as Integer
    Integer minute = dateFields[5] as Integer
    Integer second = dateFields[6] as Integer
    Integer hundredths = dateFields[7] as Integer
    Integer micro = bytesToInt(dateFields[8..9] as byte[])
    // Hundredths are scaled to microseconds and added before dividing down: 12 hundredths and 3456
    // microseconds give 123456 microseconds, which truncates to 123 ms.
    Integer millis = ((hundredths * 10000 + micro) / 1000).intValue()
    // DateTimeZone.forID throws for an id Joda does not know, so such a closure result makes parse
    // fail.
    String zoneString = calcTimeZone.call(year, month, day, hour, minute, second)
    DateTimeZone zone = DateTimeZone.forID(zoneString)
    return new DateTime(year, month, day, hour, minute, second, millis, zone)
  }

  //----------------------------------------------------------------------------------------------

  @NotNull
  protected Integer bytesToInt(@NotNull final byte[] barray) {
    // Bytes are read little-endian and zero-filled on the high side to four bytes, so [0x34, 0x12]
    // gives 0x1234 = 4660 and a lone 0x84 gives 132, not a negative number; more than four bytes
    // would throw BufferOverflowException.
    ByteBuffer buffer = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN)
    buffer.put(barray)
    int numZeros = 4 - barray.size()
    numZeros.times { buffer.put(0 as byte) }
    // Rewinding is needed because the puts left the position at 4, where reading an int would
    // fail.
    buffer.position(0)
    return buffer.int
  }

  /**
   * Wraps a single byte so it is read as unsigned through the array version.
   */
  @NotNull
  protected Integer bytesToInt(final byte b) {
    byte[] barray = new byte[1]
    barray[0] = b
    return bytesToInt(barray)
  }

  //----------------------------------------------------------------------------------------------

  @Nullable
  protected LocalDate readHeaderDate() {
    // The text date is eight characters "yyyyMMdd" at bytes 14 to 21, split by position into year,
    // month and day; blank gives null.
    String datestr = fetchHeaderStringField(textHeaderOffset + 8, 8)
    if (!datestr) {
      return null
    }
    String year = datestr.substring(0, 4)
    String month = datestr.substring(4, 6)
    String day = datestr.substring(6)
    return new LocalDate(year.toInteger(), month.toInteger(), day.toInteger())
  }

  //==============================================================================================

  @NotNull
  protected String checkStringLength(@Nullable String source, @NotNull final Integer maxSize) {
    // Trims first, turns null into an empty string, then cuts to maxSize characters; this limit
    // counts characters, while storeData limits bytes.
    source = source?.trim() ?: ""
    return source.size() > maxSize ? source.substring(0, maxSize) : source
  }

  protected Object storeStringData(@Nullable final String data,
                                   @NotNull final Integer offset,
                                   @NotNull final Integer length) {
    // Pads with spaces to the field width; null fills the whole field with spaces.
    String padded = data?.padRight(length) ?: " ".padRight(length)
    byte[] dataBytes = padded.bytes
    return storeData(dataBytes, offset, length)
  }

  protected Object storeData(@Nullable final byte[] data,
                             @NotNull final Integer offset,
                             @NotNull final Integer length) {
    // Writes at most length bytes, dropping any excess, and fills the rest of the field with zero
    // bytes; a null array zero-fills the whole field.
    Integer dataLength = data?.length ?: 0
    if (dataLength > length) {
      dataLength = length
    }
    if (dataLength > 0) {
      (0..<dataLength).each { Integer idx ->
        rawData[offset + idx] = data[idx]
      }
    }
    if (dataLength < length) {
      return (dataLength..<length).each { Integer idx ->
        rawData[offset + idx] = 0
      }
    }
    return null
  }

  //==============================================================================================
  // Public setters that allow for editing of the file inplace

  Object setLocation(@Nullable final String loc) {
    // The property gets the trimmed, truncated text, so it matches what was written.
    location = checkStringLength(loc, locationMaxSize)
    return storeStringData(location, textHeaderOffset + 16, locationMaxSize)
  }

  Object setSpec(@Nullable final String specStr) {
    spec = checkStringLength(specStr, specMaxSize)
    return storeStringData(spec, textHeaderOffset + 106, specMaxSize)
  }

  Object setDivRatio(final Object rat) {
    // The division ratio can be read but not written back.
    throw new UnsupportedOperationException("DivRatio is read-only")
  }

  Object setDateRecorded(final Object val) {
    throw new UnsupportedOperationException("Date Recorded is read-only")
  }

  Object setTape(@Nullable final String tapeStr) {
    tape = checkStringLength(tapeStr, tapeMaxSize)
    // Tape sits at the start of the text header, bytes 6 to 13.
    return storeStringData(tape, textHeaderOffset, tapeMaxSize)
  }

  private Object setGpsDatum(@Nullable final String datum) {
    gpsDatum = checkStringLength(datum, gpsDatumMaxSize)
    // The datum occupies bytes 304 to 313, just ahead of the latitude block.
    return storeStringData(gpsDatum, 304, gpsDatumMaxSize)
  }

  Object setHeaderDate(final Integer year, final Integer month, final Integer day) {
    return setHeaderDate(new LocalDate(year, month, day))
  }

  Object setHeaderDate(@Nullable final LocalDate newDate) {
    headerDate = newDate
    // A null date writes eight spaces, which readHeaderDate trims to empty and reads back as null.
    String dateStr = headerDate?.toString("yyyyMMdd") ?: ""
    return storeStringData(dateStr, textHeaderOffset + 8, 8)
  }

  Object setNote(@Nullable final String newNote) {
    String note1
    String note2
    // Notes of up to 73 characters go whole into the first part and the second part is blanked.
    if (newNote && newNote.length() > note1MaxSize) {
      // Looks for the last space at or before index 72 so the split falls between words; with no
      // space past index 0, the text is split hard at index 72.
      def splitPlace = newNote.lastIndexOf(" ", note1MaxSize - 1)
      if (splitPlace < 1) {
        splitPlace = note1MaxSize - 1
      }
      note1 = checkStringLength(newNote.substring(0, splitPlace), note1MaxSize)
      // The second part starts at the space and is trimmed, then cut to 80 characters; a
      // 100-character note whose last early space is at 60 stores characters 0 to 59 and 61 to 99.
      note2 = checkStringLength(newNote.substring(splitPlace), note2MaxSize)
    } else {
      note1 = checkStringLength(newNote, note1MaxSize)
      note2 = checkStringLength(null, note2MaxSize)
    }

    note = "${note1} ${note2}".trim()
    storeStringData(note1, textHeaderOffset + 122, note1MaxSize)
    // Both parts are always rewritten, so a short note also clears old text in the second part.
    return storeStringData(note2, textHeaderOffset + 122 + note1MaxSize, note2MaxSize)
  }
}
