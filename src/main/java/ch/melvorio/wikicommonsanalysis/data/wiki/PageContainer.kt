/*
 * Top-level holder wrapping the list of pages in this data model.
 */
package ch.melvorio.wikicommonsanalysis.data.wiki

data class PageContainer(
        val page: List<Page>
)
