/*
 * Tests the programs that build and thin the CSV list of revisions (mId, revision id, timestamp,
 * user id). The fixtures m1 to m4 give each mId one or two rows dated 2019 to 2022. groups reads
 * an output file back, checks its header and folds consecutive lines with the same mId into one
 * string, so whole groups can be compared directly with those fixtures.
 */
package ch.melvorio.wikicommonsanalysis

import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class RevisionIdTest : ProgramTest() {
    private val header = "mId,revisionId,timestamp,userId\n"
    private val m1 = "M1,11,2019-05-01T00:00:00Z,5\nM1,12,2020-05-01T00:00:00Z,5\n"
    private val m2 = "M2,21,2020-04-01T00:00:00Z,6\nM2,22,2019-01-01T00:00:00Z,6\n"
    private val m3 = "M3,31,2021-01-01T00:00:00Z,7\n"
    private val m4 = "M4,41,2022-01-01T00:00:00Z,8\n"

    /** The lines after the header, as runs of one mId each. */
    private fun groups(file: File) = file.readLines().also { assertEquals(header.trim(), it.first()) }.drop(1)
        .fold(mutableListOf<String>()) { runs, line ->
            if (runs.lastOrNull()?.substringBefore(',') == line.substringBefore(',')) runs[runs.lastIndex] += "$line\n" else runs += "$line\n"
            runs
        }

    @Test
    fun `RevisionIdPreprocessor keeps the revisions of matched files with depicts`() {
        write("ids.tsv", "M1\tFile:A.jpg\nM2\tFile:B.jpg\nM3\tFile:C.jpg\n")
        write("P180.tsv", "M1\tQ1,Q2\nM2\t\nM3\tQ3\n")
        write("revisions.tsv", "File:A.jpg\n11,2020-05-01T00:00:00Z,5\t12,2021-05-01T00:00:00Z,null\n" +
            "File:B.jpg\n21,2020-05-01T00:00:00Z,5\nFile:X.jpg\n91,2020-05-01T00:00:00Z,5\nFile:C.jpg\n31,2022-05-01T00:00:00Z,6\n")

        // M2 has no depicts and is dropped; File:X.jpg has no mId in ids.tsv and goes to the
        // unmatchable list. The null user id passes through as text.
        RevisionIdPreprocessor.main(arrayOf())

        assertEquals(header + "M1,11,2020-05-01T00:00:00Z,5\nM1,12,2021-05-01T00:00:00Z,null\nM3,31,2022-05-01T00:00:00Z,6\n",
            read("relevantRevisionIds.csv"))
        assertEquals("File:X.jpg\n", read("unmatchableFileNames.txt"))
    }

    @Test
    fun `RevisionIdTimeFilter keeps each row by its own date`() {
        write("relevantRevisionIds.csv", header + m1 + m2 + m3)
        // The 2019 rows are dropped and the later rows kept, so M1 and M2 each lose one row: every
        // row is judged alone.
        RevisionIdTimeFilter.main(arrayOf())
        assertEquals(header + m1.lines()[1] + "\n" + m2.lines()[0] + "\n" + m3, read("filteredRelevantRevisionIds.csv"))
    }

    @Test
    fun `RevisionIdShuffler keeps whole groups by their first date`() {
        write("relevantRevisionIds.csv", header + m1 + m2 + m3 + m4)
        // M2 is kept whole although its second row is from 2019, while M1 is dropped because its
        // first row is. The size check shows that each group comes out as one run.
        RevisionIdShuffler.main(arrayOf())
        val groups = groups(File("filteredRelevantRevisionIds.csv"))
        assertEquals(setOf(m2, m3, m4), groups.toSet())
        assertEquals(3, groups.size)
    }

    @Test
    fun `RevisionIdSplitter spreads whole groups over 50 files and skips entities already fetched`() {
        write("relevantRevisionIds.csv", header + m1 + m2 + m3 + m4)
        write("revisions/M2.jsonl", "")
        write("revisions/M3.jsonl", "M3\t31\t2021-01-01T00:00:00Z\t7\t{}\n")

        // M3 has a non-empty file and is skipped, but M2's empty file does not count as fetched.
        // M1 is dropped for its 2019 first date, and each remaining group lands whole in a single
        // file.
        RevisionIdSplitter.main(arrayOf())

        val splits = (0 until 50).map { groups(File("idSplits/filteredRelevantRevisionIds_$it.csv")) }
        assertEquals(setOf(listOf(m2), listOf(m4)), splits.filter { it.isNotEmpty() }.toSet())
    }
}
