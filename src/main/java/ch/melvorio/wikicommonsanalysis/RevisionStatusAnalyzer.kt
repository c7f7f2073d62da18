/*
 * Checks which wanted revision ids are present in per-item revision dumps. It reads (mId, revId)
 * pairs from a CSV and groups them by mId, then walks a directory for .jsonl files whose names
 * start with "M" and matches each file's base name to an mId. For each matched file it rebuilds
 * complete records, copies their first four tab fields to the present list, and writes wanted ids
 * not found to the missing list. Ids whose file has no complete record, or that no file matches,
 * go to the not-started list.
 */
package ch.melvorio.wikicommonsanalysis

import java.io.File
import java.io.PrintWriter
import java.time.LocalDateTime

object RevisionStatusAnalyzer {

    @JvmStatic
    fun main(args: Array<String>) {

        val revisionIds = mutableMapOf<String, MutableList<String>>()
        print("Reading revision ids...")
        // The header row is skipped; each remaining line is destructured into its first two comma
        // fields, so extra fields are ignored and a line with fewer than two throws.
        File("filteredRelevantRevisionIds.csv").bufferedReader().lineSequence().drop(1).forEach { line ->
            val (mId, revId) = line.split(",")
            // Duplicate pairs are kept, so a repeated id is reported twice.
            revisionIds.getOrPut(mId) { mutableListOf() }.add(revId)
        }
        println("done")

        println("Scanning available revisions")
        // Counts every walked file that passes the filter, including ones skipped at the lookup
        // below.
        var counter = 0
        val revisionFiles = File("Z:/misc/revisions/subsets").walkTopDown()
            .filter { it.name.startsWith("M") && it.name.endsWith(".jsonl") }

        val missingWriter = PrintWriter(File("missingRevisionIds.csv").bufferedWriter())
        val notStartedWriter = PrintWriter(File("notStartedRevisionIds.csv").bufferedWriter())
        val presentRevisionIdWriter = PrintWriter(File("presentRevisionIds.csv").bufferedWriter())
        val seenFiles = mutableSetOf<String>()
        revisionFiles.forEach revisionLoop@{ file ->
            counter++
            val mId = file.nameWithoutExtension
            // Files with no wanted ids are skipped and not marked seen, so only matched mIds reach
            // seenFiles.
            val targetRevisionIds = revisionIds[mId] ?: return@revisionLoop
            seenFiles += mId
            // A record may span several lines; lines are joined until one ends with "}}}"
            var lineBuffer: String? = null
            // Joined lines are concatenated with no separator, and a buffer still open when the
            // file ends is dropped.
            val lines = file.readLines().mapNotNull { s ->
                if (lineBuffer != null) {
                    val buffer = lineBuffer!! + s
                    if (buffer.endsWith("}}}")) {
                        lineBuffer = null
                        return@mapNotNull buffer
                    } else {
                        lineBuffer = buffer
                        null
                    }
                } else if (s.startsWith("M") && s.endsWith("}}}")) return@mapNotNull s
                else {
                    lineBuffer = s
                    null
                }
            }
            // A file with no complete record counts as not started: all of its wanted ids go there
            // rather than to missing.
            if (lines.isEmpty()) {
                targetRevisionIds.forEach {
                    notStartedWriter.println("$mId,$it")
                }
                return@revisionLoop
            }
            lines.forEach { line ->
                val numbers = line.split("\t")
                // Assumes at least four tab-separated fields; a shorter record throws.
                presentRevisionIdWriter.println("${numbers[0]}\t${numbers[1]}\t${numbers[2]}\t${numbers[3]}")
            }
            // The second tab field is the revision id compared against the wanted ids.
            val foundRevisionIds = lines
                .map { line -> line.split("\t")[1] }
                .toSet()
            targetRevisionIds.forEach {
                if (foundRevisionIds.contains(it).not()) {
                    missingWriter.println("$mId,$it")
                }
            }
            // Progress is printed and output flushed when counter hits 10000, 20000 and so on, but
            // only if that file got this far.
            if (counter % 10000 == 0) {
                println("${LocalDateTime.now()}: $counter")
                missingWriter.flush()
                notStartedWriter.flush()
                presentRevisionIdWriter.flush()
            }
        }
        missingWriter.flush()
        missingWriter.close()
        presentRevisionIdWriter.flush()
        presentRevisionIdWriter.close()
        // The not-started writer stays open until here because mIds never matched by any file are
        // added only after the walk.
        revisionIds.keys.forEach { mId ->
            if (!seenFiles.contains(mId)) {
                revisionIds[mId]?.forEach {
                    notStartedWriter.println("$mId,$it")
                }
            }
        }
        notStartedWriter.flush()
        notStartedWriter.close()
    }
}
