/*
 * Counts how often each line of P180_patterns.txt occurs and writes those counts, highest first,
 * to a TSV. Each distinct pattern is then parsed into a set of elements. For every set, the counts
 * of strictly larger sets that contain it are summed and written to a second TSV.
 */
package ch.melvorio.wikicommonsanalysis

import java.io.File
import java.time.LocalDateTime

object PatternsHistogram {
    @JvmStatic
    fun main(args: Array<String>) {
        val histogram = hashMapOf<String, Int>()
        File("P180_patterns.txt").forEachLine {
            histogram[it] = (histogram[it] ?: 0) + 1
        }

        val histWriter = File("P180_patterns_histogram.tsv").printWriter()
        histWriter.println("count\tpattern")
        histogram.toList().sortedByDescending { it.second }.forEach {
            histWriter.println("${it.second}\t${it.first}")
        }
        histWriter.flush()
        histWriter.close()

        println("completed pattern histogram, found ${histogram.size} unique patterns")

        val trainingPatterns = histogram.keys.associateBy {
            // Distinct strings that parse to the same set collapse to one entry, and the last one
            // seen wins. For example, "(a,b),(c)" splits into "(a,b" and "c)", giving {"a,b",
            // "c"}.
            it.split("),(").map { it.replace("(", "").replace(")", "") }.toSet()
        }

        // sort by length
        val sortedPatterns = trainingPatterns.keys.sortedBy { it.size }

        val subHistWriter = File("P180_subpatterns_histogram.tsv").printWriter()
        subHistWriter.println("count\tpattern")
        for (i in sortedPatterns.indices) {
            val pattern = sortedPatterns[i]
            var counter = 0
            // sum the counts of all larger patterns that contain this one
            for (j in i + 1 until sortedPatterns.size) {
                val largerPattern = sortedPatterns[j]
                // The sort is ascending, so only later indices can be larger. Equal-sized sets are
                // excluded by the strict size check.
                val isPartialMatch = pattern.size < largerPattern.size &&
                        pattern.all { largerPattern.contains(it) }
                if (isPartialMatch) {
                    counter += histogram[trainingPatterns[largerPattern]]!!
                }
            }
            subHistWriter.println("${counter}\t${trainingPatterns[pattern]}")

            // Progress is logged every 10,000 patterns, and the writer is flushed so partial
            // output reaches disk.
            if (i % 10_000 == 0) {
                println("${LocalDateTime.now()}: processed ${i} patterns for sub-patterns")
                subHistWriter.flush()
            }
        }

        subHistWriter.flush()
        subHistWriter.close()

    }
}
