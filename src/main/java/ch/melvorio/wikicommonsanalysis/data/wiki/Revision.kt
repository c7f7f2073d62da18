/*
 * One revision of a page: its text, format, timestamp, optional comment and contributor.
 */
package ch.melvorio.wikicommonsanalysis.data.wiki

data class Revision(
        val id: Long,
        val timestamp: String,
        val comment: String?,
        val format: String,
        val text: String,
        val contributor: Contributor
)
