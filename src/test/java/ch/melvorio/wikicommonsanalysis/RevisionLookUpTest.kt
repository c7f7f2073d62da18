/*
 * Checks the two programs that fetch entity revisions over HTTP. Before each test, six revisions
 * of M1, M2 and M3 are written to store.tsv and served by CommonsStandIn on a free port, which the
 * programs learn from the commons.url property. The server is stopped after each test. line builds
 * an expected output line from the served JSON.
 */
package ch.melvorio.wikicommonsanalysis

import com.sun.net.httpserver.HttpServer
import java.io.File
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import stubs.CommonsStandIn

class RevisionLookUpTest : ProgramTest() {
    private lateinit var commons: HttpServer

    private fun entity(mId: String, revId: Int) = """{"type":"mediainfo","id":"$mId","lastrevid":$revId}"""

    /**
     * The date comes from the id: revision 2 gives 2021-02-01T00:00:00Z, which holds only for ids
     * below 10.
     */
    private fun line(mId: String, revId: Int) =
        "$mId\t$revId\t2021-0$revId-01T00:00:00Z\t5\t{\"entities\":{\"$mId\":${entity(mId, revId)}}}\n"

    @BeforeEach
    fun startCommons() {
        write("store.tsv", listOf("M1" to 1, "M1" to 2, "M1" to 3, "M2" to 4, "M2" to 5, "M3" to 7)
            .joinToString("") { (mId, revId) -> "$mId\t$revId\t${entity(mId, revId)}\n" })
        commons = CommonsStandIn.start(File("store.tsv"), 0)
        System.setProperty("commons.url", "http://localhost:${commons.address.port}")
    }

    @AfterEach
    fun stopCommons() = commons.stop(0)

    @Test
    fun `RevisionLookUp fetches every revision but each entity's first and skips entities it has a file for`() {
        write("revisions/M3.jsonl", "")
        write("filteredRelevantRevisionIds.csv", "mId,revisionId,timestamp,userId\n" +
            listOf("M1" to 1, "M1" to 2, "M1" to 3, "M2" to 4, "M2" to 5, "M3" to 6, "M3" to 7)
                .joinToString("") { (mId, revId) -> "$mId,$revId,2021-0$revId-01T00:00:00Z,5\n" })

        // Revisions 1 of M1 and 4 of M2 are each entity's first and are not fetched. M3 already
        // has a file, so nothing is fetched for it, not even revision 6, which the store lacks.
        RevisionLookUp.main(arrayOf())

        assertEquals(line("M1", 2) + line("M1", 3), read("revisions/M1.jsonl"))
        assertEquals(line("M2", 5), read("revisions/M2.jsonl"))
        assertEquals("", read("revisions/M3.jsonl"))
    }

    @Test
    fun `MissingRevisionLookUp blacklists revisions Commons lacks and resumes where it stopped`() {
        write("batch_0.csv", "M1,2,2021-02-01T00:00:00Z,5\nM1,9,2021-09-01T00:00:00Z,5\nM2,4,2021-04-01T00:00:00Z,5\n")

        // Revision 9 of M1 is not in the store, so the server answers 404 and it is blacklisted.
        // The second run must leave both files exactly as the first run left them.
        repeat(2) { MissingRevisionLookUp.main(arrayOf("batch_0.csv")) }

        assertEquals(line("M1", 2) + line("M2", 4), read("batch_0_revisions.txt"))
        assertEquals("M1\t9\n", read("batch_0_blacklist.txt"))
        // Without an argument the program fails with an IllegalStateException.
        assertEquals("expected input file", assertThrows(IllegalStateException::class.java) { MissingRevisionLookUp.main(arrayOf()) }.message)
    }
}
