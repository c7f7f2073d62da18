/*
 * A statement pairs its main snak with its own id and type.
 */
package ch.melvorio.wikicommonsanalysis.data.structured

data class Statement(val mainsnak: Snak, val id: String, val type: String)
