/*
 * Fetches the entity JSON for each listed revision and writes one tab-separated line per revision
 * to revisions/<mId>.jsonl. Input rows are grouped by consecutive mId. When the mId changes, the
 * previous file is closed and a new writer is opened. If a file for the entity already exists, the
 * writer instead discards everything and no requests are made. request retries rate-limited calls
 * with growing waits, while other failures are logged and the row is lost.
 */
package ch.melvorio.wikicommonsanalysis

import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.io.PrintWriter
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

object RevisionLookUp {

    @JvmStatic
    fun main(args: Array<String>) {
        val inputFileName = args.firstOrNull() ?: "filteredRelevantRevisionIds.csv"
        val client = HttpClient.newBuilder().build()

        val baseFolder = File("revisions")
        baseFolder.mkdirs()
        var lastMId = ""
        // It starts as a discarding writer so that the close on the first entity change does
        // nothing harmful.
        var writer: PrintWriter = PrintWriter(OutputStream.nullOutputStream())
        var skip = false
        var first = false
        File(inputFileName).useLines { lines -> for (line in lines.drop(1)) {
            val split = line.split(",")
            val mId = split[0]

            if (mId != lastMId) {
                skip = false
                println()
                print(mId)
                print(": ")
                lastMId = mId
                writer.flush()
                writer.close()

                val targetFile = File(baseFolder, "$mId.jsonl")
                // Any existing file counts, even an empty one.
                if (targetFile.exists()) {
                    writer = PrintWriter(OutputStream.nullOutputStream())
                    skip = true
                    print("skipping")
                } else {
                    writer = targetFile.printWriter()
                    Thread.sleep(2000)
                }

                first = true
            }

            // the first line of each entity is not requested
            if (first) {
                first = false
                continue
            }

            if (!skip) {
                request(client, writer, split)
            }
        } }
        writer.flush()
        writer.close()

    }

    private fun request(client: HttpClient, writer: PrintWriter, split: List<String>, multiplier: Long = 1) {
        // The base URL can be replaced through the commons.url system property.
        val request =
            HttpRequest.newBuilder(URI.create("${System.getProperty("commons.url", "https://commons.wikimedia.org")}/wiki/Special:EntityData/${split[0]}.json?revision=${split[1]}"))
                .build()
        try {
            val response = client.send(request, HttpResponse.BodyHandlers.ofString())
            if (response.statusCode() == 200) {
                // The fields are mId, revisionId, timestamp, userId and then the response body.
                writer.println("${split[0]}\t${split[1]}\t${split[2]}\t${split[3]}\t${response.body()}")
                print('✓')
            } else if (response.statusCode() == 429) {
                // rate limited: wait with doubling back-off and retry
                print(if (multiplier > 1) 'Z' else 'z')
                // The waits grow as 60 s, 120 s, 240 s and so on, because every retry doubles the
                // multiplier.
                Thread.sleep(60_000 * multiplier)
                request(client, writer, split, multiplier * 2)
            } else {
                print(" (${response.statusCode()}) ")
                // The row is not written and not retried.
                Thread.sleep(5000)
            }
        } catch (e: IOException) {
            println()
            e.printStackTrace()
            // After an I/O error the row is skipped once this one-minute pause ends.
            Thread.sleep(60_000)
        }
        // Each recursion level pauses here again after its retry returns.
        Thread.sleep(500L)
    }
}
