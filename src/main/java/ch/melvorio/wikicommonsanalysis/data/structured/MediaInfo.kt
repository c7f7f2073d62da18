/*
 * Gives the item ids found under one statements key, dropping statements whose main snak has no
 * data value or id.
 */
package ch.melvorio.wikicommonsanalysis.data.structured

data class MediaInfo(val id: String, val title: String, val statements: Map<String, List<Statement>>) {
    /**
     * A missing key gives an empty list, so the single-value accessors return null.
     */
    private fun statementList(key: String): List<String> =
        statements[key]
            ?.mapNotNull { statement -> statement.mainsnak.datavalue?.value?.id }
            ?: emptyList()

    fun depicts(): List<String> =
        statementList("P180")

    fun instanceOf(): String? =
        statementList("P31").firstOrNull()

    fun mimeType(): String? =
        statementList("P1163").firstOrNull()

    fun license(): String? =
        statementList("P275").firstOrNull()
}
