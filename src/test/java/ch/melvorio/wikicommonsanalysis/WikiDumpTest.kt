/*
 * Checks the programs that read bzip2-compressed Commons dumps: an XML page history and a JSON
 * array of mediainfo entities. historyDump holds one page in namespace 4 edited by Bob and two
 * file pages, whose revisions come from Alice, who has id 5, and from an IP address. statement
 * builds a statement whose main snak has the given datavalue, or is of type somevalue with no
 * datavalue when given null.
 */
package ch.melvorio.wikicommonsanalysis

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class WikiDumpTest : ProgramTest() {
    private fun revision(id: Int, timestamp: String, contributor: String) = """
    <revision>
      <id>$id</id>
      <timestamp>$timestamp</timestamp>
      <contributor>$contributor</contributor>
      <model>wikitext</model>
      <format>text/x-wiki</format>
      <text bytes="4" xml:space="preserve">text</text>
      <sha1>x</sha1>
    </revision>"""

    private val alice = "<username>Alice</username><id>5</id>"

    private val historyDump = """<mediawiki xmlns="http://www.mediawiki.org/xml/export-0.11/" version="0.11">
  <siteinfo>
    <sitename>Wikimedia Commons</sitename>
  </siteinfo>
  <page>
    <title>Commons:Welcome</title>
    <ns>4</ns>
    <id>1</id>${revision(10, "2019-01-01T00:00:00Z", "<username>Bob</username><id>6</id>")}
  </page>
  <page>
    <title>File:A.jpg</title>
    <ns>6</ns>
    <id>2</id>${revision(11, "2020-05-01T00:00:00Z", alice)}${revision(12, "2021-05-01T00:00:00Z", "<ip>127.0.0.1</ip>")}
  </page>
  <page>
    <title>File:B.jpg</title>
    <ns>6</ns>
    <id>3</id>${revision(13, "2022-05-01T00:00:00Z", alice)}
  </page>
</mediawiki>
"""

    @Test
    fun `Sandbox prints each page's title and revision count`() {
        // Sandbox is run without arguments and reads this file from the working directory. The
        // final empty string comes from the trailing line break.
        writeBz2("commonswiki-20230701-pages-meta-history1.xml-p1891342p1894974.bz2", historyDump)
        val lines = printed { Sandbox.main(arrayOf()) }.lines()
        assertEquals(listOf("Commons:Welcome", "1", "File:A.jpg", "2", "File:B.jpg", "1", ""), lines)
    }

    @Test
    fun `RevisionExtractor writes the revisions of file pages and each contributor with an id once`() {
        writeBz2("dumps/history.xml.bz2", historyDump)
        // Only file pages are kept, so Commons:Welcome and Bob are absent. The IP contributor has
        // no id and is written as null, and Alice is listed once although she made two revisions.
        RevisionExtractor.main(arrayOf("dumps"))
        assertEquals(
            "File:A.jpg\n11,2020-05-01T00:00:00Z,5\t12,2021-05-01T00:00:00Z,null\nFile:B.jpg\n13,2022-05-01T00:00:00Z,5\n",
            read("revisions.tsv")
        )
        assertEquals("5\tAlice\n", read("contributors.tsv"))

        write("notes/readme.txt", "no dumps here")
        // A folder without dumps gives a printed message rather than an output.
        assertTrue(printed { RevisionExtractor.main(arrayOf("notes")) }.contains("No relevant files found in"))
    }

    private fun statement(property: String, datavalue: String?) =
        """{"mainsnak":{"snaktype":"${if (datavalue == null) "somevalue" else "value"}","property":"$property"""" +
            (datavalue?.let { ""","datavalue":$it""" } ?: "") + """},"type":"statement","id":"M1${'$'}$property"}"""

    private fun item(id: String) = """{"value":{"entity-type":"item","id":"$id"},"type":"wikibase-entityid"}"""

    @Test
    fun `StatementExtractor writes one row per entity and property`() {
        val m1 = """{"type":"mediainfo","id":"M1","title":"File:A.jpg","labels":{},"statements":{
            "P180":[${statement("P180", item("Q2"))},${statement("P180", null)},${statement("P180", item("Q1"))}],
            "P31":[${statement("P31", """{"value":{"amount":"+1","unit":"1"},"type":"quantity"}""")},${statement("P31", item("Q5"))}],
            "P1163":[${statement("P1163", """{"value":"image/jpeg","type":"string"}""")}],
            "P275":[${statement("P275", item("Q6938433"))}]}}"""
        val m2 = """{"type":"mediainfo","id":"M2","title":"File:B.jpg","statements":{}}"""
        writeBz2("mediainfo.json.bz2", "[\n$m1,\n$m2\n]\n")

        // The somevalue depicts and the quantity under P31 are expected to be skipped, item ids
        // keep their order, and M2, which has no statements, still gets a row with an empty value.
        StatementExtractor.main(arrayOf("mediainfo.json.bz2"))

        assertEquals("M1\tQ2,Q1\nM2\t\n", read("P180.tsv"))
        assertEquals("M1\tQ5\nM2\t\n", read("P31.tsv"))
        assertEquals("M1\timage/jpeg\nM2\t\n", read("P1163.tsv"))
        assertEquals("M1\tQ6938433\nM2\t\n", read("P275.tsv"))
        assertEquals("M1\tFile:A.jpg\nM2\tFile:B.jpg\n", read("ids.tsv"))
    }
}
