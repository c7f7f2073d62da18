/*
 * Root JSON shape: an entities map whose values are MediaInfo records.
 */
package ch.melvorio.wikicommonsanalysis.data.structured

data class EntityData(val entities: Map<String, MediaInfo>)
