/*
 * Joins the extractor's title/revision line pairs with a title-to-mId table. It keeps only mIds
 * listed with a non-blank value in P180.tsv, and writes one CSV row for each revision. Titles that
 * have no mId are collected in a separate file.
 */
package ch.melvorio.wikicommonsanalysis

import java.io.File
import java.io.PrintWriter

object RevisionIdPreprocessor {
	@JvmStatic
	fun main(args: Array<String>) {
		// Read the ID file into a map for faster retrieval
		val ids = File("ids.tsv").useLines { lines -> lines
			.map { val split = it.split("\t"); split[1] to split[0] }
			.toMap() }
		
		// Read the P180 file into a set for faster retrieval
		val p180 = File("P180.tsv").useLines { lines -> lines
			.mapNotNull { val split = it.split("\t"); if(split[1].isBlank()) null else split[0] }
			.toSet() }
		
		val revisions = File("revisions.tsv").bufferedReader()
		val writer = PrintWriter(File("relevantRevisionIds.csv").bufferedWriter())
		writer.println("mId,revisionId,timestamp,userId")
		val unmatchableFileWriter = PrintWriter(File("unmatchableFileNames.txt").bufferedWriter())
		
		while(true) {
			val filename = revisions.readLine() ?: break
			// Lines come in pairs; a trailing title with no revision line is dropped.
			val revisionIds = revisions.readLine() ?: break
			
			val mId = ids[filename]
			if(mId == null) {
				println("failed to find M Id for '$filename'")
				unmatchableFileWriter.println(filename)
				continue
			}
			// Matched files without a P180 entry are skipped without any note.
			if(!p180.contains(mId)) {
				continue
			}
			
			// Format:
			// mId,revisionId,timestamp,userId
			revisionIds.split("\t").forEach { id ->
				writer.println("$mId,$id")
			}
		}
		
		writer.flush()
		writer.close()
		
		revisions.close()
		unmatchableFileWriter.flush()
		unmatchableFileWriter.close()
	}
}
