/*
 * Fetches the Special:EntityData JSON of each input line's entity at that line's revision. It
 * appends each success as a tab-separated line to <input>_revisions.txt, and records each 404 in
 * <input>_blacklist.txt. At start-up it reads the revision ids already in both files and skips
 * them, so an interrupted run resumes where it stopped. request sleeps after every call and backs
 * off longer on repeated 429 responses.
 */
package ch.melvorio.wikicommonsanalysis

import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.io.PrintWriter
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

object MissingRevisionLookUp {
    @JvmStatic
    fun main(args: Array<String>) {
        val inputFileName = args.firstOrNull() ?: error("expected input file")

        val inputFile = File(inputFileName)

        val client = HttpClient.newBuilder().build()

        val checkedRevIds = mutableSetOf<String>()

        val writerFile = File(inputFile.nameWithoutExtension + "_revisions.txt")
        val blacklistFile = File(inputFile.nameWithoutExtension + "_blacklist.txt")

        if (writerFile.exists()) {
            // In both output files the revision id is the second tab field.
            writerFile.forEachLine { checkedRevIds.add(it.split("\t")[1]) }
        }
        // Opening in append mode keeps the results of earlier runs.
        val writer = PrintWriter(FileWriter(writerFile, true))

        if (blacklistFile.exists()) {
            blacklistFile.forEachLine { checkedRevIds.add(it.split("\t")[1]) }
        }
        val blacklist = PrintWriter(FileWriter(blacklistFile, true))

        inputFile.forEachLine { line ->
            val split = line.split(",")
            val revId = split[1]
            if (checkedRevIds.contains(revId)) {
                // A dot marks a skipped line, and a newline starts each request's progress output.
                print('.')
                return@forEachLine
            } else {
                println()
            }

            request(client, writer, blacklist, split)
        }

        writer.flush()
        writer.close()
        blacklist.close()
    }

    private fun request(client: HttpClient, writer: PrintWriter, blacklist: PrintWriter, split: List<String>, multiplier: Long = 1) {
        // Input fields are entity id, revision id and two more values, split on commas; the
        // commons.url system property replaces the base URL.
        val req = HttpRequest.newBuilder(URI.create("${System.getProperty("commons.url", "https://commons.wikimedia.org")}/wiki/Special:EntityData/${split[0]}.json?revision=${split[1]}")).build()

        try {
            val res = client.send(req, HttpResponse.BodyHandlers.ofString())
            if (res.statusCode() == 200) {
                writer.println("${split[0]}\t${split[1]}\t${split[2]}\t${split[3]}\t${res.body()}")
                print('\u2713')
                // Flushing after each success keeps the line if the run is stopped, so a restart
                // skips it.
                writer.flush()
            } else if (res.statusCode() == 429) {
                // rate limited: back off for longer with each retry
                print(if (multiplier > 1) 'Z' else 'z')
                // A multiplier of 1 waits 60 s, the next retry 120 s, then 180 s, and so on.
                Thread.sleep(60_000 * multiplier)
                request(client, writer, blacklist, split, multiplier + 1)
            } else if (res.statusCode() == 404) {
                print("404")
                // Only 404 ids are recorded here; other statuses and IOExceptions leave the id
                // unrecorded, so a later run requests it again.
                blacklist.println("${split[0]}\t${split[1]}")
                blacklist.flush()
                Thread.sleep(5000)
            } else {
                print(" (" + res.statusCode() + ") ")
                Thread.sleep(5000)
            }
        } catch (e: IOException) {
            println()
            e.printStackTrace()
            Thread.sleep(60000)
        }

        // This also runs after each nested retry returns, so each retry level adds another 500 ms.
        Thread.sleep(500)
    }
}
