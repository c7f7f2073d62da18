/*
 * Checks that PairwiseRelations reads the pairs in P180_2grams.csv, asks the SPARQL endpoint named
 * by the wikidata.url property, and writes one tab-separated line for each direct wdt property
 * linking a pair's two items in either direction. An in-memory Jena dataset is served by Fuseki on
 * a free loopback port, and the finally block stops the server even when the assertion fails.
 */
package ch.melvorio.wikicommonsanalysis

import org.apache.jena.fuseki.main.FusekiServer
import org.apache.jena.query.DatasetFactory
import org.apache.jena.riot.Lang
import org.apache.jena.riot.RDFParser
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class PairwiseRelationsTest : ProgramTest() {
    @Test
    fun `PairwiseRelations writes the direct properties linking each pair either way`() {
        val dataset = DatasetFactory.createTxnMem()
        RDFParser.fromString("""
            @prefix wd: <http://www.wikidata.org/entity/> .
            @prefix wdt: <http://www.wikidata.org/prop/direct/> .
            wd:Q1 wdt:P279 wd:Q2 .
            wd:Q4 wdt:P31 wd:Q3 .
            wd:Q5 <http://schema.org/about> wd:Q6 .
            wd:Q1 wdt:P31 wd:Q5 .
        """.trimIndent(), Lang.TURTLE).parse(dataset)
        // Port 0 lets the system pick a free port, which httpPort then reports.
        val wikidata = FusekiServer.create().loopback(true).port(0).add("/wikidata", dataset).build().start()
        try {
            System.setProperty("wikidata.url", "http://localhost:${wikidata.httpPort}/wikidata/")
            // Q5 and Q6 are linked only by a schema.org predicate, not a wdt one, so their pair
            // must give no line.
            write("P180_2grams.csv", "pairing,count\n\"Q1,Q2\",3\n\"Q3,Q4\",2\n\"Q5,Q6\",1\n")

            PairwiseRelations.main(arrayOf())

            // A link from the second to the first of a pair is written in its own direction.
            assertEquals(setOf("Q1\tP279\tQ2", "Q4\tP31\tQ3"), read("pairwise_relations.tsv").lines().filter { it.isNotEmpty() }.toSet())
        } finally {
            wikidata.stop()
        }
    }
}
