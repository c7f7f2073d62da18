/*
 * Copies relevantRevisionIds.csv to filteredRelevantRevisionIds.csv with the same header. It keeps
 * every row whose own timestamp is at or after the start date.
 */
package ch.melvorio.wikicommonsanalysis

import java.io.File
import java.time.LocalDateTime

object RevisionIdTimeFilter {
    @JvmStatic
    fun main(args: Array<String>) {

        val keepStartDate = LocalDateTime.parse("2020-04-01T00:00:00")

        val writer = File("filteredRelevantRevisionIds.csv").printWriter()
        writer.println("mId,revisionId,timestamp,userId")
        for (line in File("relevantRevisionIds.csv").bufferedReader().lineSequence().drop(1)) {
            val split = line.split(",")
            // The timestamp's last character is dropped before parsing.
            val date = LocalDateTime.parse(split[2].dropLast(1))
            if (date >= keepStartDate) {
                writer.println(line)
            }
        }
        writer.flush()
        writer.close()
    }
}
