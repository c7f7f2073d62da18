/*
 * Reads tab-separated relation rows, keys a histogram by each row's second field, and writes it to
 * a CSV ordered from highest count down.
 */
package ch.melvorio.wikicommonsanalysis

import ch.melvorio.wikicommonsanalysis.util.inc
import java.io.File

object RelationStatistics {
    @JvmStatic
    fun main(args: Array<String>) {
        val relationHistogram = mutableMapOf<String, Int>()
        File("pairwise_relations.tsv").forEachLine { line ->
            val split = line.split("\t")
            // A line without a tab makes split[1] throw, which ends the whole run.
            relationHistogram.inc(split[1])
        }
        val out = File("pairwise_relation_histogram.csv").printWriter()
        out.println("relation,count")
        relationHistogram.entries.sortedByDescending { it.value }.forEach {
            out.println("${it.key},${it.value}")
        }
        out.flush()
        out.close()
    }
}
