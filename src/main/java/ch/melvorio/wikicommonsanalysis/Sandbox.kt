/*
 * Prints the title and revision count of each page in a bzip2-compressed wiki XML history dump. It
 * skips lines through the one ending the siteinfo header, then gathers lines up to each closing
 * page tag and parses that chunk as a Page. It stops when the stream ends, closing the reader.
 */
package ch.melvorio.wikicommonsanalysis

import ch.melvorio.wikicommonsanalysis.data.wiki.Page
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.MapperFeature
import com.fasterxml.jackson.dataformat.xml.JacksonXmlModule
import com.fasterxml.jackson.dataformat.xml.XmlMapper
import io.github.projectmapk.jackson.module.kogera.readValue
import io.github.projectmapk.jackson.module.kogera.registerKotlinModule
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream

object Sandbox {

    @JvmStatic
    fun main(args: Array<String>) {
        val module = JacksonXmlModule()
        // Lists are read as repeated unwrapped elements, so repeated revision elements map to the
        // revision list.
        module.setDefaultUseWrapper(false)
        val kotlinXmlMapper = XmlMapper(module).registerKotlinModule()
            .configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
        val file = File("commonswiki-20230701-pages-meta-history1.xml-p1891342p1894974.bz2")
        val compressedStream = BZip2CompressorInputStream(file.inputStream())
        val bufferedReader = BufferedReader(InputStreamReader(compressedStream))
        do {
            val line = bufferedReader.readLine()
        } while (line.endsWith("</siteinfo>").not())
        while (true) {
            // A fresh buffer per page; newlines are re-added because readLine strips them.
            val stringBuilder = StringBuffer()
            do {
                // At end of stream the method returns, discarding any unfinished page.
                val line = bufferedReader.readLine() ?: return bufferedReader.close()
                stringBuilder.append(line)
                stringBuilder.append('\n')
            } while (line.endsWith("</page>").not())
            val page = kotlinXmlMapper.readValue<Page>(stringBuilder.toString())
            println(page.title)
            println(page.revision.size)
        }
    }
}
