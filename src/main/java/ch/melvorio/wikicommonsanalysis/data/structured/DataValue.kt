/*
 * Holds one data value read from JSON through a custom deserializer. A plain string becomes an
 * Item with that id, and an object is mapped onto Item.
 */
package ch.melvorio.wikicommonsanalysis.data.structured

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JavaType
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import com.fasterxml.jackson.databind.deser.std.StdDeserializer

@JsonDeserialize(using = DataValue.Deserializer::class)
data class DataValue(val value: Item?) {
    companion object Deserializer : StdDeserializer<DataValue>(null as JavaType?) {
        override fun deserialize(p: JsonParser?, ctxt: DeserializationContext?): DataValue? {
            // The whole node is read first so that the "value" field can be checked before any
            // mapping.
            val root = p!!.codec?.readTree<JsonNode>(p)!!
            // A node with no "value" field gives a null DataValue rather than an error.
            val value = root.get("value") ?: return null
            // a plain string value is taken as the item id
            if (value.isTextual) return DataValue(Item(value.textValue()))
            return DataValue(ctxt!!.readTreeAsValue(value, Item::class.java))
        }
    }
}
