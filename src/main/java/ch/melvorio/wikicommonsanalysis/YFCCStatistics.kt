/*
 * Streams the YFCC100M tab-separated dump once, tallying tags per image, per-tag occurrences and
 * tag-pair co-occurrences, with user and machine tags kept apart. All six maps are local to main
 * and are filled completely before any CSV is written. Output goes to one file per map under the
 * yfcc100m folder.
 */
package ch.melvorio.wikicommonsanalysis

import ch.melvorio.wikicommonsanalysis.util.inc
import ch.melvorio.wikicommonsanalysis.util.permutations

import java.io.File
import java.time.LocalDateTime

object YFCCStatistics {

    @JvmStatic
    fun main(args: Array<String>) {
        // Keyed by how many tags an image carries. The String maps are keyed by tag text, and the
        // Pair maps by whatever pairs permutations yields for one image.
        val userTagCount = mutableMapOf<Int, Int>()
        val machineTagCount = mutableMapOf<Int, Int>()
        val userTagOccurrence = mutableMapOf<String, Int>()
        val machineTagOccurrence = mutableMapOf<String, Int>()
        val userTagCoOccurrence = mutableMapOf<Pair<String, String>, Int>()
        val machineTagCoOccurrence = mutableMapOf<Pair<String, String>, Int>()

        // drop(1) skips the header row, so index counts data rows from zero.
        File("Z:/Datasets/YFCC100M/yfcc100m_dataset.tsv").useLines { lines -> lines.drop(1).forEachIndexed { index, line ->
            with(line.split("\t")) {
                // Fields 8 and 9 are zero-based. An empty field splits to a single blank string,
                // which the filter removes, so an untagged image is counted under key 0 rather
                // than 1.
                val userTags = this[8].split(",").filter { it.isNotBlank() }
                val machineTags = this[9].split(",").filter { it.isNotBlank() }

                userTagCount.inc(userTags.size)
                machineTagCount.inc(machineTags.size)
                userTags.forEach { userTagOccurrence.inc(it) }
                machineTags.forEach { machineTagOccurrence.inc(it) }
                userTags.permutations().forEach { userTagCoOccurrence.inc(it) }
                machineTags.permutations().forEach { machineTagCoOccurrence.inc(it) }

                // Reports progress every 100,000 rows in thousands, e.g. index 300000 prints
                // "300k".
                if (index % 100_000 == 0) println("${LocalDateTime.now()}: ${index / 1000}k")
            }
        } }

        val baseFolder = File("yfcc100m")
        baseFolder.mkdirs()

        val utcWriter = File(baseFolder, "userTagCount.csv").printWriter()
        utcWriter.println("tags_per_image,count")
        // Rows are ordered by tags per image, ascending.
        userTagCount.entries.sortedBy { it.key }.forEach { (tags, count) ->
            utcWriter.println("$tags,$count")
        }
        utcWriter.flush()
        utcWriter.close()

        val mtcWriter = File(baseFolder, "machineTagCount.csv").printWriter()
        mtcWriter.println("tags_per_image,count")
        machineTagCount.entries.sortedBy { it.key }.forEach { (tags, count) ->
            mtcWriter.println("$tags,$count")
        }
        mtcWriter.flush()
        mtcWriter.close()

        val utoWriter = File(baseFolder, "userTagOccurrence.csv").printWriter()
        utoWriter.println("tag,count")
        // Descending by count; sortedByDescending is stable, so tied tags keep the map's insertion
        // order, which is first-seen order.
        userTagOccurrence.entries.sortedByDescending { it.value }.forEach { (tag, count) ->
            utoWriter.println("$tag,$count")
        }
        utoWriter.flush()
        utoWriter.close()

        val mtoWriter = File(baseFolder, "machineTagOccurrence.csv").printWriter()
        mtoWriter.println("tag,count")
        machineTagOccurrence.entries.sortedByDescending { it.value }.forEach { (tag, count) ->
            mtoWriter.println("$tag,$count")
        }
        mtoWriter.flush()
        mtoWriter.close()

        val utcoWriter = File(baseFolder, "userTagCoOccurrence.csv").printWriter()
        utcoWriter.println("tag1,tag2,count")
        // Each pair becomes two columns, with first before second as stored.
        userTagCoOccurrence.entries.sortedByDescending { it.value }.forEach { (tags, count) ->
            utcoWriter.println("${tags.first},${tags.second},$count")
        }
        utcoWriter.flush()
        utcoWriter.close()

        val mtcoWriter = File(baseFolder, "machineTagCoOccurrence.csv").printWriter()
        mtcoWriter.println("tag1,tag2,count")
        machineTagCoOccurrence.entries.sortedByDescending { it.value }.forEach { (tags, count) ->
            mtcoWriter.println("${tags.first},${tags.second},$count")
        }
        mtcoWriter.flush()
        mtcoWriter.close()
    }

}
