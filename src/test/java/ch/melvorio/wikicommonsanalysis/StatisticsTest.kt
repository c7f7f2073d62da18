/*
 * Checks the statistics programs on small inputs, comparing outputs exactly or, where line order
 * is not fixed, as sets of lines. p180 gives M1 three distinct items, M2 the item Q2 twice, and M3
 * no depicts.
 */
package ch.melvorio.wikicommonsanalysis

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class StatisticsTest : ProgramTest() {
    private val p180 = "M1\tQ2,Q1,Q3\nM2\tQ1,Q2,Q2\nM3\t\n"

    @Test
    fun `BigramCounter counts each ordered pair once per image`() {
        write("P180.tsv", p180)
        BigramCounter.main(arrayOf())
        // M2's repeated Q2 gives Q1,Q2 only once, so that pair totals 2 over M1 and M2. Each pair
        // is written with the smaller id first.
        assertEquals("pairing,count\n\"Q1,Q2\",2\n\"Q1,Q3\",1\n\"Q2,Q3\",1\n", read("P180_2grams.csv"))
    }

    @Test
    fun `DepictsStatistics counts concepts and depicts per image`() {
        write("P180.tsv", p180)
        DepictsStatistics.main(arrayOf())
        // Q2 counts 2, not 3, so a concept is counted once per image despite M2's duplicate.
        assertEquals("concept,count\nQ2,2\nQ1,2\nQ3,1\n", read("conceptCount.csv"))
        // M2 counts 3 depicts with its duplicate but 2 unique ones, and M3 gives the 0 rows.
        assertEquals("numberOfDepicts,occurrences\n0,1\n3,2\n", read("depictCount.csv"))
        assertEquals("numberOfDepicts,occurrences\n0,1\n2,1\n3,1\n", read("uniqueDepictCount.csv"))
    }

    @Test
    fun `RelationStatistics counts relations, most frequent first`() {
        write("pairwise_relations.tsv", "Q1\tP279\tQ2\nQ3\tP31\tQ4\nQ5\tP31\tQ6\n")
        RelationStatistics.main(arrayOf())
        assertEquals("relation,count\nP31,2\nP279,1\n", read("pairwise_relation_histogram.csv"))
    }

    @Test
    fun `RelationPatterns keeps links of depicted entities that meet and numbers entities by occurrence`() {
        // Q1 and Q2 meet at Q5 and link each other; Q3's link leads nowhere else; Q4 is not depicted.
        write("pairwise_relations.tsv", "Q1\tP31\tQ5\nQ2\tP31\tQ5\nQ1\tP279\tQ2\nQ3\tP361\tQ7\nQ4\tP31\tQ5\n")
        write("P180.tsv", "M1\tQ2,Q1,Q3\nM2\t\n")

        RelationPatterns.main(arrayOf())

        // Q3's only link leads to Q7, which no other depicted item reaches, so it is dropped. The
        // expected line lists the triples in string order, and M2, having no depicts, gives an
        // empty line.
        assertEquals("(?3,P279,?4),(?3,P31,?2),(?4,P31,?2),(M,P180,?1),(M,P180,?3),(M,P180,?4)\n\n", read("P180_patterns.txt"))
    }

    @Test
    fun `PatternsHistogram counts patterns and sums strict supersets for each sub-pattern`() {
        val (one, two, linked, link) = listOf("(M,P180,?1)", "(M,P180,?1),(M,P180,?2)", "(?1,P31,?2),(M,P180,?1),(M,P180,?2)", "(?1,P31,?2)")
        write("P180_patterns.txt", listOf(one, two, one, linked, two, one, link).joinToString("\n", postfix = "\n"))

        PatternsHistogram.main(arrayOf())

        assertEquals(setOf("count\tpattern", "3\t$one", "2\t$two", "1\t$linked", "1\t$link", ""), read("P180_patterns_histogram.tsv").lines().toSet())
        // Each sub-pattern gets the summed counts of its strict supersets, without its own count.
        // For example, one gets 3 from two's 2 and linked's 1, and linked, having no superset,
        // gets 0.
        assertEquals(setOf("count\tpattern", "3\t$one", "1\t$two", "0\t$linked", "1\t$link", ""), read("P180_subpatterns_histogram.tsv").lines().toSet())
    }

    @Test
    fun `YFCCStatistics counts user and machine tags, their occurrences and pairs`() {
        val rows = listOf("cat,dog" to "outdoor", "dog,cat,sky" to "", "" to "")
        write("Z:/Datasets/YFCC100M/yfcc100m_dataset.tsv", "header\n" +
            rows.joinToString("") { (user, machine) -> (List(8) { "x" } + user + machine + "y").joinToString("\t") + "\n" })

        YFCCStatistics.main(arrayOf())

        // Columns 9 and 10 hold the comma-separated user and machine tags, and the header line is
        // skipped. The third row has no tags and gives the 0 counts.
        assertEquals("tags_per_image,count\n0,1\n2,1\n3,1\n", read("yfcc100m/userTagCount.csv"))
        assertEquals("tags_per_image,count\n0,2\n1,1\n", read("yfcc100m/machineTagCount.csv"))
        assertEquals("tag,count\ncat,2\ndog,2\nsky,1\n", read("yfcc100m/userTagOccurrence.csv"))
        assertEquals("tag,count\noutdoor,1\n", read("yfcc100m/machineTagOccurrence.csv"))
        // The pair from dog,cat,sky is counted as cat,dog, so pairs are written in alphabetical
        // order.
        assertEquals("tag1,tag2,count\ncat,dog,2\ncat,sky,1\ndog,sky,1\n", read("yfcc100m/userTagCoOccurrence.csv"))
        assertEquals("tag1,tag2,count\n", read("yfcc100m/machineTagCoOccurrence.csv"))
    }
}
