/*
 * Turns bzip2-compressed XML page dumps into two tab-separated outputs: a title line and a
 * revision line for each page in namespace 6, plus one line for each newly seen contributor. Each
 * dump is read line by line, and lines are gathered into one page's XML until a closing page tag
 * appears. That text is then bound to Page by a Jackson XML mapper. The contributor set and both
 * writers are shared across all input files, so a contributor is written only once for the whole
 * run. Output is flushed after each file and closed at the end.
 */
package ch.melvorio.wikicommonsanalysis

import ch.melvorio.wikicommonsanalysis.data.wiki.Contributor
import ch.melvorio.wikicommonsanalysis.data.wiki.Page
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.MapperFeature
import com.fasterxml.jackson.dataformat.xml.JacksonXmlModule
import com.fasterxml.jackson.dataformat.xml.XmlMapper
import io.github.projectmapk.jackson.module.kogera.registerKotlinModule
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.io.PrintWriter
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream

object RevisionExtractor {
	@JvmStatic
	fun main(args: Array<String>) {
		val jacksonXmlModule = JacksonXmlModule()
		// Without wrappers, repeated revision elements bind directly to the page's revision list.
		jacksonXmlModule.setDefaultUseWrapper(false)
		// Unknown elements are ignored, so the page only needs to model the fields it reads.
		val xmlMapper = XmlMapper(jacksonXmlModule).
			registerKotlinModule().
			configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true).
			configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
		
		if(args.isEmpty()) {
			System.err.println("Expected input folder as parameter")
			return
		}
		val folder = File(args.first())
		if(!folder.exists() || !folder.isDirectory) {
			System.err.println("'${folder.absolutePath}' is not a directory")
			return
		}
		
		
		// Only files with the bz2 extension are read; other files in the folder are left alone.
		val files = folder.listFiles { f -> f.extension == "bz2" }!!.filterNotNull()
		if(files.isEmpty()) {
			System.err.println("No relevant files found in '${folder.absolutePath}'")
			return
		}
		println("found ${files.size} files")
		
		val writer = PrintWriter(File("revisions.tsv").bufferedWriter())
		val contributorsWriter = PrintWriter(File("contributors.tsv").bufferedWriter())
		val contributors = mutableSetOf<Contributor>()
		for(file in files) {
			println("opening ${file.absolutePath}")
			val stream = BZip2CompressorInputStream(file.inputStream())
			val reader = BufferedReader(InputStreamReader(stream))
			
			// Skips the dump header, so the first gathered line belongs to a page element.
			while(!reader.readLine().endsWith("</siteinfo>")) {}
			print("reading file...")
			pages@ while(true) {
				val pageBuilder = StringBuffer()
				// End of stream between pages ends this file.
				var line = reader.readLine() ?: break
				
				var skipPage = false
				while(true) {
					// Stops growing the buffer just below the Int length limit of StringBuffer.
					if(pageBuilder.length > 2000000000) {
						System.err.println("skipping very large page")
						skipPage = true
					} else {
						pageBuilder.append(line).append('\n')
					}
					if(skipPage) {
						// discard the remaining lines of the oversized page
						do {
							val skipped = reader.readLine() ?: break@pages
						} while(!skipped.endsWith("</page>"))
						break
					}
					if(line.endsWith("</page>")) {
						val page = xmlMapper.readValue(pageBuilder.toString(), Page::class.java)
						
						if(page.ns != 6L /* only capture files */) {
							break
						}
						
						writer.println(page.title)
						// Revisions go on one line separated by tabs, for example
						// "12,2020-01-01T00:00:00Z,34\t13,2020-02-01T00:00:00Z,35".
						writer.println(page.revision.joinToString("\t") { "${it.id},${it.timestamp},${it.contributor.id}" })
						
						// Create a file of contributors
						for(revision in page.revision) {
							// Anonymous edits without an id are skipped, and set membership keeps
							// repeats out across every file.
							if(revision.contributor.id != null &&
								!contributors.contains(revision.contributor)) {
								contributorsWriter.println("${revision.contributor.id}\t${revision.contributor.username}")
								contributors.add(revision.contributor)
							}
						}
						
						break
					}
					// End of stream in the middle of a page drops that partial page and ends the
					// file.
					line = reader.readLine() ?: break@pages
				}
			}
			println("done")
			stream.close()
			System.gc()
			println()
			println()
			writer.flush()
			contributorsWriter.flush()
			System.gc()
			println("completed ${file.absolutePath}")
		}
		writer.close()
		contributorsWriter.close()
	}
}
