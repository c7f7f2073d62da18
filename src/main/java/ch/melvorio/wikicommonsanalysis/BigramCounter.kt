/*
 * Reads P180.tsv line by line, takes the comma-separated entities in each line's second
 * tab-separated column, counts every pair that permutations yields from them, and writes all
 * counts to P180_2grams.csv.
 */
package ch.melvorio.wikicommonsanalysis

import ch.melvorio.wikicommonsanalysis.util.permutations
import java.io.File
import java.io.PrintWriter
import java.time.LocalDateTime

/**
 * Processes the P180 statements in P180.tsv and counts how often each concept pair occurs in the dataset.
 */
object BigramCounter {
    @JvmStatic
    fun main(args: Array<String>) {
        val counts = mutableMapOf<Pair<String, String>, Int>()

        File("P180.tsv").useLines {
            it.forEachIndexed { idx, line ->
                val l = line.trim().split("\t")
                // Lines without a second column add nothing; sorting means the same entities
                // listed in any order give permutations identical input.
                val entities = if (l.size > 1) l[1].split(",").sorted() else listOf()
                entities.permutations().forEach { counts[it] = (counts[it] ?: 0) + 1 }

                // Progress is printed every 100,000 lines.
                if ((idx + 1) % 100_000 == 0)
                    println("${LocalDateTime.now()}: ${idx + 1}")
            }
        }

        PrintWriter(File("P180_2grams.csv").bufferedWriter()).apply {
            println("pairing,count")
            // Each pair is quoted because the comma joining its parts would otherwise split the
            // CSV field.
            counts.forEach { (k, v) -> println("\"${k.first},${k.second}\",$v") }
        }.apply { flush(); close() }
    }
}
