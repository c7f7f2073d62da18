/*
 * Turns each entity list in P180.tsv into a canonical pattern of the relations among those
 * entities. The relation graph in pairwise_relations.tsv is loaded first into lookup maps by start
 * and end node; the workers later read these maps without locking. A reader thread submits one
 * Pattern per input line to a 12-thread pool and queues the futures in input order. The main
 * thread takes them off in that order and writes each result as one line of P180_patterns.txt.
 */
package ch.melvorio.wikicommonsanalysis

import java.io.File
import java.time.LocalDateTime
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

object RelationPatterns {

    /**
     * heads indexes every edge by its first element and tails by its third, so a Pattern can find
     * all edges touching an entity from either side.
     */
    val heads = mutableMapOf<String, MutableList<Triple<String, String, String>>>()
    val tails = mutableMapOf<String, MutableList<Triple<String, String, String>>>()

    @JvmStatic
    fun main(args: Array<String>) {
        // Fields 0 to 2 of each tab-split line become subject, relation and object; a line with
        // fewer than three fields throws.
        File("pairwise_relations.tsv").forEachLine {
            val split = it.split("\t")
            val edge = Triple(split[0], split[1], split[2])
            if (!heads.containsKey(edge.first)) {
                heads[edge.first] = mutableListOf()
            }
            heads[edge.first]!!.add(edge)
            if (!tails.containsKey(edge.third)) {
                tails[edge.third] = mutableListOf()
            }
            tails[edge.third]!!.add(edge)
        }

        val destination = File("P180_patterns.txt")
        val writer = destination.printWriter()
        val executors = Executors.newFixedThreadPool(12)
        var increment = 0
        // With capacity 1000, put blocks the reader once that many results are pending, which caps
        // memory while the writer catches up.
        val queue = ArrayBlockingQueue<Future<String>>(1000)
        var reading = true
        thread(name = "reader") {
            val source = File("P180.tsv")
            source.forEachLine {
                queue.put(executors.submit(Pattern(it)))
            }
            reading = false
        }

        // Runs until the reader is done and the queue is drained; a poll timeout just retries, and
        // the blocking get keeps output in input order.
        while (reading || queue.isNotEmpty()) {
            val future = queue.poll(1, TimeUnit.MINUTES) ?: continue
            writer.println(future.get())
            increment += 1

            // Every 100000 results the writer is flushed and progress is logged, e.g. 200000
            // prints "200k".
            if (increment % 100000 == 0) {
                writer.flush()
                println("${LocalDateTime.now()}: ${increment / 1000}k (queue: ${queue.size})")
            }
        }

        executors.shutdown()
        writer.flush()
        writer.close()
    }

    /**
     * Keeps edges from M, edges between two of M's direct neighbours, and pairs of other edges
     * that leave two different neighbours and meet at a shared node. For example, (A,p,X) and
     * (B,q,X), with A and B both neighbours, are both kept.
     */
    private fun filter(triples: Collection<Triple<String, String, String>>): List<Triple<String, String, String>> {
        // we don't want to consider entities that are only used once
        // we have to keep
        // - all triples containing the center node
        // - all triples connected to them, that are connected to each other

        if (triples.isEmpty()) {
            return emptyList()
        }

        val exceptions = triples.filter { triple -> triple.first == "M" }.map {triple -> triple.third }.toSet()

        val remove = triples.toMutableList()

        val keep = remove.filter {
            it.first == "M" || (exceptions.contains(it.first) && exceptions.contains(it.third))
        }.toMutableSet()

        remove.removeAll(keep)

        // The outer loop stops one short because the last element has no later partner.
        for (i in 0 until remove.size - 1) {
            val a = remove[i]
            val containsA1 = exceptions.contains(a.first)
            val containsA3 = exceptions.contains(a.third)
            if (!containsA1 && !containsA3) {
                continue
            }
            for (j in i + 1 until remove.size) {
                val b = remove[j]
                val containsB1 = exceptions.contains(b.first)
                val containsB3 = exceptions.contains(b.third)
                if (containsA1 && containsB1 && a.third == b.third && a.first != b.first
                    || containsA1 && containsB3 && a.third == b.first && a.first != b.third
                    || containsA3 && containsB1 && a.first == b.third && a.third != b.first
                    || containsA3 && containsB3 && a.first == b.first && a.third != b.third) {
                    keep.add(a)
                    keep.add(b)
                }
            }
        }

        return keep.toList()
    }

    class Pattern(private val line: String) : Callable<String> {
        override fun call(): String {
            val line = this.line.trim()
            val data = line.split("\t")
            // A line without a tab has no entity list and yields an empty string.
            if (data.size > 1) {
                val sequence = data[1].split(",").sorted()
                val triples = mutableSetOf<Triple<String, String, String>>()
                triples.addAll(sequence.flatMap { heads[it] ?: emptyList() })
                triples.addAll(sequence.flatMap { tails[it] ?: emptyList() })
                // Adds a synthetic edge from the centre node M to each listed entity; the set
                // drops edges found through both heads and tails.
                triples.addAll(sequence.map { Triple("M", "P180", it) })
                val connectedTriples = filter(triples)
                // number of occurrences of each entity in the connected triples
                val map = mutableMapOf<String, Int>()
                connectedTriples.forEach {
                    map[it.first] = (map[it.first] ?: 0) + 1
                    map[it.third] = (map[it.third] ?: 0) + 1
                }
                val entities = connectedTriples.flatMap { listOf(it.first, it.third) }.toSet().filter { it != "M" }.sorted()
                // A stable sort by occurrence count runs after the alphabetical sort, so ties stay
                // alphabetical. With counts X=1, A=2, B=2, X becomes ?1, A ?2 and B ?3.
                val vars = entities.sortedBy { map[it] ?: 0 }.zip(entities.indices.map { "?${it + 1}" }).toMap().toMutableMap()
                vars["M"] = "M"
                // Sorting the rendered triples makes the output independent of edge discovery
                // order.
                return connectedTriples.map { triple -> "(${vars[triple.first]},${triple.second},${vars[triple.third]})" }.sorted()
                        .joinToString(",")
            }
            return ""
        }
    }
}
