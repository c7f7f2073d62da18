/*
 * Joins per-item revision dumps with a CSV list of relevant revisions and writes one JSONL line
 * per revision. Each dump file is named after a key in the CSV's first column. Its lines are
 * rebuilt into complete entries and checked to be a contiguous run of that key's CSV history. The
 * file is then written, preceded by content-less placeholders for the earlier revisions in that
 * history.
 */
package ch.melvorio.wikicommonsanalysis

import java.io.File

object RevisionAggregator {
    @JvmStatic
    fun main(args: Array<String>) {

        // The header row is dropped, and rows keep their CSV order inside each group, which the
        // index arithmetic below relies on.
        val allRevisions = File("filteredRelevantRevisionIds.csv")
            .readLines()
            .drop(1)
            .map { it.split(",") }
            .groupBy { it.first() }

        val revisionFiles = File("Z:/misc/revisions").walkTopDown()
            .filter { it.name.startsWith("M") && it.name.endsWith(".jsonl") }

        val out = File("aggregatedRevisions.jsonl").printWriter()
        var counter = 0
        var errorCounter = 0

        for (revisionFile in revisionFiles) {
            val lines = mutableListOf<String>()
            var lineBuffer: String? = null

            revisionFile.forEachLine {
                val buffer = lineBuffer
                if (buffer != null) {
                    // entry spans several lines, join until it is complete
                    val joined = buffer + "\n" + it
                    // An entry ends only at "}}}"; continuation lines are joined with their line
                    // break, and a trailing unfinished buffer is discarded.
                    if (joined.endsWith("}}}")) {
                        lines += joined
                        lineBuffer = null
                    } else {
                        lineBuffer = joined
                    }
                } else if (it.startsWith("M") && it.endsWith("}}}")) {
                    // complete entry on a single line
                    lines += it
                    lineBuffer = null
                } else {
                    lineBuffer = it
                }
            }

            if (lines.isEmpty()) continue
            val splits = lines.map { it.split("\t") }

            // Files without CSV rows, like files with no complete entry, are skipped without
            // counting as errors.
            val revisionHistory = allRevisions[revisionFile.nameWithoutExtension] ?: continue

            // Example: history ids a,b,c,d and file ids b,c give startIdx 1, so b and c are
            // compared with history positions 1 and 2, and only a gets a placeholder. An unknown
            // first id gives -1, getOrNull(-1) is null, and the file counts as incomplete; so does
            // a file that runs past the end of the history.
            val startIdx = revisionHistory.indexOfFirst { it[1] == splits.first()[1] }
            val hasAll = splits
                .mapIndexed { index, entries -> entries[1] == revisionHistory.getOrNull(index + startIdx)?.get(1) }
                .all { it }

            if (!hasAll) {
                println("missing entries in ${revisionFile.nameWithoutExtension}")
                errorCounter++
                continue
            }

            // prepend earlier revisions without content
            (0 until startIdx).forEach { idx ->
                val line = revisionHistory[idx]
                // Copies the first four CSV fields and uses an empty JSON object as the content.
                out.println("${line[0]}\t${line[1]}\t${line[2]}\t${line[3]}\t{}")
            }

            // write entries with line breaks replaced by spaces
            lines.forEach { out.println(it.replace("(\r\n|\r|\n)".toRegex(), " ")) }

            counter++
            if (counter % 10_000 == 0) {
                println(counter)
                // counter counts written files only, and the cap is checked at each multiple of
                // 10,000, so output stops after exactly 1,000,000 files.
                if (counter >= 1_000_000)
                    break
            }
        }

        out.flush()
        out.close()

        println("wrote revision history for $counter items, $errorCounter were incomplete")
    }

}
