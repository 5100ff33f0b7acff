/*
 * Collects files and directories, expands each directory recursively, and passes every file whose
 * name fits the Anabat pattern to a caller's closure after parsing its bytes into an
 * AnabatDataFile. each only reads, while eachWithSave also writes the parsed object back over its
 * source file after the closure runs. The optional time zone closure is shared by every parse.
 */
package au.id.jessel.anabat

import groovy.io.FileType

/**
 * Encapsulates a collection of directories and Anabat files that will be processed in bulk
 *
 */
class AnabatDataFileset {
    /**
     * Entries may be files or directories; an entry that is neither, such as a missing path, is
     * skipped without error.
     */
    private List<File> fileset = []
    private Closure calcTimeZone

    /**
     * Elements that are already Files are kept, and anything else goes to new File, so ["a.05#",
     * someDir] becomes two Files.
     */
    AnabatDataFileset(List fileNameList) {
        // if we passed a list of Files then use them as they are
        // otherwise the list must be of filenames so convert to Files
        fileset = fileNameList.collect {(it instanceof File) ? it : new File(it)}
    }

    /**
     * The closure is given to every AnabatDataFile constructor; the one-argument constructor
     * leaves it null.
     */
    AnabatDataFileset(List fileNameList, Closure calcTimeZone) {
        this(fileNameList)
        this.calcTimeZone = calcTimeZone
    }


    /**
     * Act on each Anabat file passed to this Fileset. If given a directory
     * it will iterate through all the files in that directory.
     * @param action Closure containing the action to take. Closure needs two parameters -
     * the Anabat file produced as the first parameter and the source File as second
     */
    def each(Closure action) {
        fileset.each {file ->
            if (file.isDirectory()) {
                file.eachFileRecurse(FileType.FILES) { File infile ->
                    actOnFile(infile, action)
                }
            } else if (file.isFile()) {
                actOnFile(file, action)
            }
        }

    }


    private def actOnFile(File infile, Closure action) {
        // =~ finds the pattern anywhere in the name, so "x.12#" and "x.12#old" both match but
        // ".12#" does not, because a character must precede the dot.
        if (infile.name =~ /.+\.\d\d#/) {
            def anabat = new AnabatDataFile(calcTimeZone).parse(infile.bytes)
            action.call(anabat, infile)
        }
    }
    /**
     * Act on each Anabat file passed to this Fileset. If given a directory
     * it will iterate through all the files in that directory. The files will
     * then be updated with the new data.
     * @param action Closure containing the action to take. Closure needs two parameters -
     * the Anabat file produced as the first parameter and the source File as second
     */
    def eachWithSave(Closure action) {
        fileset.each {file ->
            if (file.isDirectory()) {
                file.eachFileRecurse(FileType.FILES) { File infile ->
                    actOnFileWithSave(infile, action)
                }
            } else if (file.isFile()) {
                actOnFileWithSave(file, action)
            }
        }

    }


    private def actOnFileWithSave(File infile, Closure action) {
        if (infile.name =~ /.+\.\d\d#/) {
            def anabat = new AnabatDataFile(calcTimeZone).parse(infile.bytes)
            // The action runs before serialising, so whatever it changes on the parsed object is
            // what gets saved.
            action.call(anabat, infile)
            byte[] newData = anabat.asByteArray()
            // remove old file and then write
            // update file with changes
            infile.delete()
            // << appends, so the delete above is needed or the new bytes would follow the old
            // content.
            infile << newData
        }
    }

}
