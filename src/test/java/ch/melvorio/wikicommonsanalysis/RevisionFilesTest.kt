/*
 * Runs the programs that sort revision records on disk and checks the files they write. A record
 * is one tab-separated line of mId, revision id, timestamp, user id and an entities JSON object.
 * splitRecord breaks that JSON over two lines to test records that span lines. The shared filtered
 * list holds three revisions each for M1 and M2 and one for M3.
 */
package ch.melvorio.wikicommonsanalysis

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class RevisionFilesTest : ProgramTest() {
    private val filtered = "mId,revisionId,timestamp,userId\nM1,11,t1,5\nM1,12,t2,5\nM1,13,t3,5\nM2,21,t4,6\nM2,22,t5,6\nM2,23,t6,6\nM3,31,t7,7\n"

    private fun record(mId: String, revId: Int, time: String) = "$mId\t$revId\t$time\t5\t{\"entities\":{\"$mId\":{}}}\n"

    /** The same record spread over two lines. */
    private fun splitRecord(mId: String, revId: Int, time: String) = record(mId, revId, time).replace(":{\"$mId", ":\n{\"$mId")

    @Test
    fun `RevisionStatusAnalyzer tells present, missing and not started revisions apart`() {
        write("filteredRelevantRevisionIds.csv", filtered)
        write("Z:/misc/revisions/subsets/a/M1.jsonl", record("M1", 11, "t1") + splitRecord("M1", 12, "t2"))
        // take(20) cuts the M2 record off before its JSON, and all of M2 is then expected among
        // the not started revisions.
        write("Z:/misc/revisions/subsets/b/M2.jsonl", record("M2", 21, "t4").take(20))
        write("Z:/misc/revisions/subsets/b/M9.jsonl", record("M9", 91, "t9"))

        RevisionStatusAnalyzer.main(arrayOf())

        assertEquals("M1\t11\tt1\t5\nM1\t12\tt2\t5\n", read("presentRevisionIds.csv"))
        // M1 has a file but no line for revision 13, so only that revision counts as missing.
        assertEquals("M1,13\n", read("missingRevisionIds.csv"))
        assertEquals("M2,21\nM2,22\nM2,23\nM3,31\n", read("notStartedRevisionIds.csv"))
    }

    @Test
    fun `MissingRevisionBatcher batches missing revisions by their position in the list`() {
        write("filteredRelevantRevisionIds.csv", filtered)
        // M9,99 is not in the filtered list, so batch_1 stays empty: a row goes to the batch of
        // its index in the missing list, and files up to batch_49 are written even when empty.
        write("missingRevisionIds.csv", "M1,13\nM9,99\nM3,31\n")

        MissingRevisionBatcher.main(arrayOf())

        assertEquals("M1,13,t3,5\n", read("missing_id_batches/batch_0.csv"))
        assertEquals("", read("missing_id_batches/batch_1.csv"))
        assertEquals("M3,31,t7,7\n", read("missing_id_batches/batch_2.csv"))
        assertEquals("", read("missing_id_batches/batch_49.csv"))
    }

    @Test
    fun `ExtendedRevisionOrganizer joins entries and groups them by mId`() {
        write("Z:/misc/revisions/extension/revisions.txt", record("M1", 12, "t2") + splitRecord("M2", 22, "t5") + record("M1", 13, "t3"))

        ExtendedRevisionOrganizer.main(arrayOf())

        assertEquals(record("M1", 12, "t2") + record("M1", 13, "t3"), read("Z:/misc/revisions/extension/revisions/M1.jsonl"))
        // The line break inside the split M2 record is written back as a backslash and n, so each
        // record takes one line.
        assertEquals(splitRecord("M2", 22, "t5").replace(":\n", ":\\n"), read("Z:/misc/revisions/extension/revisions/M2.jsonl"))
    }

    @Test
    fun `RevisionAggregator writes complete histories with earlier revisions as empty entities`() {
        write("filteredRelevantRevisionIds.csv", filtered)
        write("Z:/misc/revisions/subsets/M1.jsonl", record("M1", 12, "t2") + splitRecord("M1", 13, "t3"))
        write("Z:/misc/revisions/extension/revisions/M2.jsonl", record("M2", 21, "t4") + record("M2", 23, "t6"))

        // M1's file lacks revision 11, so the output opens with that revision and an empty {}
        // entity, and the split record's line break becomes a space. M2's file lacks revision 22,
        // and nothing of M2 is expected.
        assertTrue(printed { RevisionAggregator.main(arrayOf()) }.contains("revision history for 1 items, 1 were incomplete"))

        assertEquals("M1\t11\tt1\t5\t{}\n" + record("M1", 12, "t2") + splitRecord("M1", 13, "t3").replace(":\n", ": "), read("aggregatedRevisions.jsonl"))
    }
}
