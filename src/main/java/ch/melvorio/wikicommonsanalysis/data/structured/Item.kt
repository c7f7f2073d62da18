/*
 * Holds an entity id, built straight from bare strings by DataValue.
 */
package ch.melvorio.wikicommonsanalysis.data.structured

data class Item(val id: String?)
