/*
 * Groups a titled page, identified by id, with all its revisions.
 */
package ch.melvorio.wikicommonsanalysis.data.wiki

data class Page(
    val title: String,
    val ns: Long,
    val id: Long,

    val revision: List<Revision>
)
