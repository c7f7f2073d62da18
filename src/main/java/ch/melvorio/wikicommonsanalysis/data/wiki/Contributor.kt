/*
 * Holds who made a revision: id, username or IP, each nullable.
 */
package ch.melvorio.wikicommonsanalysis.data.wiki

data class Contributor(
        val id: Long?,
        val username: String?,
        val ip: String?
)
