/*
 * Keeps the revision rows of entities whose first listed revision is at or after the start date
 * and shuffles those entity groups reproducibly. It then deals them out to 50 files of near-equal
 * row count. Rows are read from relevantRevisionIds.csv and grouped by consecutive mId, so the
 * rows of one entity must be adjacent. Entities that already have a non-empty file in the
 * revisions folder are left out.
 */
package ch.melvorio.wikicommonsanalysis

import java.io.File
import java.time.LocalDateTime
import kotlin.random.Random

object RevisionIdSplitter {

    @JvmStatic
    fun main(args: Array<String>) {
        val keepStartDate = LocalDateTime.parse("2020-04-01T00:00:00")
        val splitCount = 50

        val outDir = File("idSplits")
        outDir.mkdirs()

        // entities that already have a non-empty revisions file are skipped
        val ignore = File("revisions").listFiles { f -> f.length() > 0 }
            ?.mapNotNull { it?.nameWithoutExtension }
            ?.toSet()
            ?: emptySet()

        var lastMId = ""
        var currentList: MutableList<String>? = null
        val keep = ArrayList<MutableList<String>>()

        for (line in File("relevantRevisionIds.csv").bufferedReader().lineSequence().drop(1)) {
            val split = line.split(",")
            val mId = split[0]

            if (mId in ignore) continue

            if (lastMId != mId) {
                lastMId = mId
                // The finished group is stored only when a new mId begins, and a group set to null
                // because it was too early is dropped.
                currentList?.also { keep += it }
                // only groups whose first revision is at or after the start date are kept
                val date = LocalDateTime.parse(split[2].dropLast(1))
                currentList = if (date >= keepStartDate) {
                    mutableListOf()
                } else {
                    null
                }
            }

            currentList?.add(line)
        }
        // The last group has no following mId to trigger its storing, so it is added here.
        currentList?.also { keep += it }

        // Seeding from the start date's hash gives the same order on every run.
        keep.shuffle(Random(keepStartDate.hashCode()))
        val splits = (0 until splitCount).map { mutableListOf<String>() }
        // each group goes into the currently smallest split
        for (entries in keep) {
            // Groups are placed greedily by row count, and ties go to the first split; for
            // example, with sizes 3, 0 and 0, the next group lands in the second split.
            splits.minBy { it.size } += entries
        }

        splits.forEachIndexed { index, entries ->
            val writer = File(outDir, "filteredRelevantRevisionIds_$index.csv").printWriter()
            writer.println("mId,revisionId,timestamp,userId")
            for (entry in entries) {
                writer.println(entry)
            }
            writer.flush()
            writer.close()
        }
    }
}
