package ch.melvorio.wikicommonsanalysis

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream
import org.junit.jupiter.api.BeforeEach

/**
 * The programs read and write relative to the working directory, which Surefire sets to
 * target/test-work; it is emptied before each test.
 */
abstract class ProgramTest {
    @BeforeEach
    fun emptyWorkingDirectory() {
        val dir = File("").absoluteFile
        check(dir.path.endsWith("target${File.separator}test-work")) { "tests must run in target/test-work, not $dir" }
        dir.listFiles()!!.forEach { it.deleteRecursively() }
    }

    private fun withFolder(path: String) = File(path).also { it.absoluteFile.parentFile.mkdirs() }

    fun write(path: String, text: String) = withFolder(path).writeText(text)

    fun writeBz2(path: String, text: String) =
        BZip2CompressorOutputStream(withFolder(path).outputStream()).use { it.write(text.toByteArray()) }

    fun read(path: String) = File(path).readText()

    /** What the block prints to standard output and standard error. */
    fun printed(block: () -> Unit): String {
        val buffer = ByteArrayOutputStream()
        val (out, err) = System.out to System.err
        PrintStream(buffer, true).let { System.setOut(it); System.setErr(it) }
        try {
            block()
        } finally {
            System.setOut(out)
            System.setErr(err)
        }
        return buffer.toString()
    }
}
