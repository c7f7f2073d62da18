/*
 * Holds a snak's type, its property key and an optional data value.
 */
package ch.melvorio.wikicommonsanalysis.data.structured

data class Snak(val snaktype: String, val property: String, val datavalue: DataValue?)
