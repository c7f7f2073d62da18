/*
 * Writes the full revision line for each id listed in missingRevisionIds.csv into one of 50 CSV
 * files under missing_id_batches, assigned round-robin by the id's position in that list.
 */
package ch.melvorio.wikicommonsanalysis

import java.io.File
import java.io.PrintWriter

object MissingRevisionBatcher {
    @JvmStatic
    fun main(args: Array<String>) {
        val batchCount = 50
        val baseFile = File("missing_id_batches")
        baseFile.mkdirs()

        val writers = (0 until batchCount).map { PrintWriter(File(baseFile, "batch_$it.csv").bufferedWriter()) }

        print("loading revision information...")
        // The first line is skipped as a header, and lines are keyed by their second comma field;
        // if an id appears twice, associateBy keeps the later line.
        val revisionIdMap = File("filteredRelevantRevisionIds.csv").bufferedReader().lineSequence().drop(1).associateBy { it.split(",")[1] }
        println("done")
        print("loading missing id information...")
        val missingIds = File("missingRevisionIds.csv").bufferedReader().lineSequence().map { it.split(",")[1] }
        println("done")
        print("batching...")
        // The index also counts ids with no revision line, so batches can differ in size; index
        // 123 goes to batch_23.
        missingIds.forEachIndexed { index, revId ->
            val revisionLine = revisionIdMap[revId] ?: return@forEachIndexed

            writers[index % batchCount].println(revisionLine)
        }
        writers.forEach { it.flush(); it.close() }
        println("done")
    }

}
