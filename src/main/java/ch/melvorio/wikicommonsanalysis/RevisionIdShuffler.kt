/*
 * Groups consecutive CSV rows by mId and keeps a group only if its first row's timestamp is on or
 * after the cutoff. It then shuffles whole groups and writes them back out. Grouping relies on the
 * rows of one mId being adjacent, as the preprocessor writes them.
 */
package ch.melvorio.wikicommonsanalysis

import java.io.File
import java.io.PrintWriter
import java.time.LocalDateTime
import kotlin.collections.shuffle
import kotlin.random.Random

object RevisionIdShuffler {
	@JvmStatic
	fun main(args: Array<String>) {
		val keepStartDate = LocalDateTime.parse("2020-04-01T00:00:00")
		
		var lastMId = ""
		var revisionBuffer: MutableList<String>? = null
		val content = mutableListOf<List<String>>()
		
		val reader = File("relevantRevisionIds.csv").bufferedReader()
		reader.lineSequence().drop(1).forEach { line ->
			val split = line.split(",")
			val mId = split[0]
			if(lastMId != mId) {
				lastMId = mId
				revisionBuffer?.let(content::add)
				// Drops the last character before parsing, so "2021-05-03T10:00:00Z" parses as
				// 2021-05-03T10:00.
				val date = LocalDateTime.parse(split[2].dropLast(1))
				// A null buffer makes the add below discard every row of an old group.
				revisionBuffer = if(date >= keepStartDate) mutableListOf() else null
			}
			revisionBuffer?.add(line)
		}
		// The final group has no following mId to trigger its save.
		revisionBuffer?.let(content::add)
		
		// The seed is fixed by the cutoff date, so every run gives the same order.
		content.shuffle(Random(keepStartDate.hashCode()))
		
		val writer = PrintWriter(File("filteredRelevantRevisionIds.csv").bufferedWriter())
		writer.println("mId,revisionId,timestamp,userId")
		content.forEach { revisions ->
			revisions.forEach {
				writer.println(it)
			}
		}
		
		writer.flush()
		writer.close()
	}
}
