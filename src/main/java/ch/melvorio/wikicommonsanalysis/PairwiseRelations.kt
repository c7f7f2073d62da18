/*
 * Reads pairs of Wikidata items from P180_2grams.csv and queries the Wikidata SPARQL endpoint, 500
 * pairs at a time, for direct wdt: properties linking the two items in either direction. Each
 * match is written to pairwise_relations.tsv as subject, property and object, with the entity and
 * property URI prefixes removed. A batch that throws is logged and dropped after a 30 s pause.
 * Progress is printed every 20 batches.
 */
package ch.melvorio.wikicommonsanalysis

import java.io.File
import java.io.PrintWriter
import java.time.LocalDateTime

import org.apache.jena.query.QueryFactory
import org.apache.jena.rdfconnection.RDFConnectionRemote

object PairwiseRelations {
    @JvmStatic
    fun main(args: Array<String>) {
        // The builder is kept for the whole run; each batch builds its own connection, which use
        // closes.
        val connectionBuilder = RDFConnectionRemote.create()
            .destination(System.getProperty("wikidata.url", "https://query.wikidata.org/"))
            .queryEndpoint("sparql")
            .queryOnly()

        // The header is dropped, then the leading quote is removed and the text up to the first
        // `",` is split on commas; for example "Q1,Q2",5 becomes [Q1, Q2].
        val pairings = File("P180_2grams.csv").readLines().drop(1).map { it.substring(1).split("\",")[0].split(",") }
        val writer = File("pairwise_relations.tsv").bufferedWriter().let { PrintWriter(it) }

        val batchSize = 500
        var i = 0
        // Each batch of 500 pairs yields 1000 VALUES rows, because both orders are bound.
        pairings.chunked(batchSize).forEach { list ->
            val queryString =
                "PREFIX wd: <http://www.wikidata.org/entity/> " +
                    "PREFIX wdt: <http://www.wikidata.org/prop/direct/> " +
                    "SELECT ?s ?p ?o " +
                    "\nWHERE {" +
                    " VALUES (?s ?o) { " + list.joinToString(" ") { "(wd:${it[0]} wd:${it[1]}) (wd:${it[1]} wd:${it[0]})" } + " } " +
                    "\n?s ?p ?o. " +
                    "\nFILTER(isUri(?p) && STRSTARTS(STR(?p), STR(wdt:))) }"

            // The counter is incremented before the query, so the first batch counts as 1.
            i++
            if (i % 20 == 0)
                println("${LocalDateTime.now()}: $i")


            try {
                // Each pair is bound in both orders, so a direct property is matched in either
                // direction and written as it runs.
                connectionBuilder.build().use { it.queryResultSet(QueryFactory.create(queryString)) { resultSet ->
                    resultSet.forEach { solution ->
                        writer.println(
                            "${solution["s"].toString().replace("http://www.wikidata.org/entity/", "")}\t" +
                                "${solution["p"].toString().replace("http://www.wikidata.org/prop/direct/", "")}\t" +
                                solution["o"].toString().replace("http://www.wikidata.org/entity/", "")
                        )
                    }
                } }
            } catch (e: Exception) {
                // The failed batch's pairs are not retried.
                e.printStackTrace()
                Thread.sleep(30000)
            }

            // Rows are flushed every 10 batches, so a crash loses at most the rows written since
            // the last flush.
            if (i % 10 == 0) writer.flush()

            Thread.sleep(250)
        }

        writer.flush()
        writer.close()
    }
}
