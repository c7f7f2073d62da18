package ch.melvorio.wikicommonsanalysis

import java.io.File
import java.io.PrintWriter

/**
 * Groups the extension revisions in revisions.txt by M-page and writes one .jsonl file per page.
 */
object ExtendedRevisionOrganizer {
    @JvmStatic
    fun main(args: Array<String>) {
        val extensions = File("Z:/misc/revisions/extension/revisions.txt").bufferedReader().lineSequence().let {
            // entries may span several lines; collect them until the closing "}}}"
            var lineBuffer: String? = null
            it.mapNotNull { line ->
                if (lineBuffer != null) {
                    lineBuffer += "\n" + line
                    // Continuation lines are appended after a line break; the joined entry is
                    // emitted once it ends with "}}}", and buffering restarts.
                    if (lineBuffer!!.endsWith("}}}")) lineBuffer.also { lineBuffer = null } else null
                } else {
                    // Only a line that starts with "M" and ends with "}}}" counts as a complete
                    // entry; any other line starts a new buffer.
                    if (line.startsWith("M") && line.endsWith("}}}"))
                        line
                    else {
                        lineBuffer = line
                        null
                    }
                }
            }
        }.groupBy { it.split("\t").first() }

        val base = File("Z:/misc/revisions/extension/revisions").also { it.mkdirs() }

        // The page key is the text before the first tab, and each key's file is rewritten from
        // scratch.
        extensions.keys.forEach { mid ->
            PrintWriter(File(base, "$mid.jsonl").bufferedWriter()).apply {
                extensions[mid]!!.forEach {
                    println(it.replace("\n", "\\n"))
                }
            }.apply { flush(); close() }; System.out.println(mid)
        }
    }
}
