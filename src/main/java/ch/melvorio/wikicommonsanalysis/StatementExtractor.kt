/*
 * Streams a bzip2-compressed JSON array of MediaInfo entities and writes one tab-separated line
 * per entity, keyed by id, to each of five files: depicts, instance-of, MIME type, license and
 * title. The input path comes from the first argument or a default. The array is read element by
 * element through a streaming parser, so the whole dump is never held in memory. Output is flushed
 * every 100000 entities and once more at the end.
 */
package ch.melvorio.wikicommonsanalysis

import ch.melvorio.wikicommonsanalysis.data.structured.MediaInfo
import com.fasterxml.jackson.core.JsonToken
import com.fasterxml.jackson.databind.DeserializationFeature
import io.github.projectmapk.jackson.module.kogera.jacksonObjectMapper
import io.github.projectmapk.jackson.module.kogera.readValue
import java.io.File
import java.io.PrintWriter
import java.time.LocalDateTime
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream

object StatementExtractor {

    @JvmStatic
    fun main(args: Array<String>) {
        val inputPath = args.getOrNull(0) ?: "C:/Users/user/Downloads/commons-20230724-mediainfo.json.bz2"

        val inputFile = File(inputPath)
        val compressedStream = BZip2CompressorInputStream(inputFile.inputStream())

        val mapper = jacksonObjectMapper().apply {
            disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
        }

        val p180Writer = PrintWriter(File("P180.tsv").bufferedWriter())
        val p31Writer = PrintWriter(File("P31.tsv").bufferedWriter())
        val p1163Writer = PrintWriter(File("P1163.tsv").bufferedWriter())
        val p275Writer = PrintWriter(File("P275.tsv").bufferedWriter())
        val idWriter = PrintWriter(File("ids.tsv").bufferedWriter())

        val jsonParser = mapper.factory.createParser(compressedStream)

        // The stream must open with an array; anything else throws IllegalStateException.
        if (jsonParser.nextToken() != JsonToken.START_ARRAY) {
            error("Expected content to be an array")
        }
        var i = 0
        // Each nextToken lands on an element's start; readValue consumes that element entirely, so
        // the next call yields the following element or END_ARRAY.
        while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
            val mediaInfo = mapper.readValue<MediaInfo>(jsonParser)

            // Entities without depicts values get an empty second column.
            p180Writer.println("${mediaInfo.id}\t${mediaInfo.depicts().joinToString(",")}")
            // A null value is written as an empty column, so every entity gets a line in each
            // file.
            p31Writer.println("${mediaInfo.id}\t${mediaInfo.instanceOf() ?: ""}")
            p1163Writer.println("${mediaInfo.id}\t${mediaInfo.mimeType() ?: ""}")
            p275Writer.println("${mediaInfo.id}\t${mediaInfo.license() ?: ""}")
            idWriter.println("${mediaInfo.id}\t${mediaInfo.title}")

            i++
            if (i % 100000 == 0) {
                println("${LocalDateTime.now()}: $i")
                p180Writer.flush()
                p31Writer.flush()
                p1163Writer.flush()
                p275Writer.flush()
                idWriter.flush()
            }
        }
        jsonParser.close()
        p180Writer.flush()
        p31Writer.flush()
        p1163Writer.flush()
        p275Writer.flush()
        idWriter.flush()
        p180Writer.close()
        p31Writer.close()
        p1163Writer.close()
        p275Writer.close()
        idWriter.close()
        // Prints the final entity total.
        println("${LocalDateTime.now()}: $i")
    }
}
