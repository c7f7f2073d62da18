/*
 * Makes one pass over P180.tsv and builds three maps from each line's comma-separated second
 * column, keyed by total entry count, by distinct entry count, and by concept, then writes each
 * map to its own CSV file.
 */
package ch.melvorio.wikicommonsanalysis

import ch.melvorio.wikicommonsanalysis.util.inc
import java.io.File

/**
 * Processes the P180 statements in P180.tsv and produces statistics about them.
 * Produces conceptCount.csv, depictCount.csv and uniqueDepictCount.csv.
 */
object DepictsStatistics {
    @JvmStatic
    fun main(args: Array<String>) {
        val conceptCount = mutableMapOf<String, Int>()
        val depictCount = mutableMapOf<Int, Int>()
        val uniqueDepictCount = mutableMapOf<Int, Int>()

        var c = 0

        File("P180.tsv").forEachLine { line ->
            val l = line.split("\t")
            // A missing or empty second column gives an empty list, so such a line is recorded
            // under size 0 rather than as one blank entry.
            val depicts = l.getOrNull(1)?.takeIf { it.isNotEmpty() }?.split(",") ?: listOf()
            // Duplicates are dropped so a concept repeated within a line is passed once; for
            // example a,b,a records 3 in depictCount but 2 in uniqueDepictCount.
            val uniqueDepicts = depicts.toSet()

            depictCount.inc(depicts.size)
            uniqueDepictCount.inc(uniqueDepicts.size)

            uniqueDepicts.forEach { concept -> conceptCount.inc(concept) }

            // One dot is printed per million lines as progress.
            if (++c % 1_000_000 == 0)
                print('.')
        }

        File("conceptCount.csv").printWriter().use {
            it.println("concept,count")
            // Concepts are written highest count first, while the two size files below are ordered
            // by ascending size.
            conceptCount.entries.sortedByDescending { e -> e.value }.forEach { e ->
                it.println(e.key + "," + e.value)
            }
            it.flush()
        }

        File("depictCount.csv").printWriter().use {
            it.println("numberOfDepicts,occurrences")
            depictCount.keys.sorted().forEach { k ->
                it.println("$k,${depictCount[k]}")
            }
            it.flush()
        }

        File("uniqueDepictCount.csv").printWriter().use {
            it.println("numberOfDepicts,occurrences")
            uniqueDepictCount.keys.sorted().forEach { k ->
                it.println("$k,${uniqueDepictCount[k]}")
            }
            it.flush()
        }
    }
}
