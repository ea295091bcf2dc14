/*
 * Checks generateSchema against small fixture classes: each test builds a schema for one class and
 * asserts on the schemas under its properties. Fixtures cover nesting, primitives, enums, arrays,
 * nullability, a type parameter, a HashMap and self-reference. props returns the top-level
 * properties map, and assertType checks type and format together, with a null format meaning none
 * is expected.
 */
package lormelia.openapi

import io.swagger.v3.oas.models.media.ArraySchema
import io.swagger.v3.oas.models.media.ByteArraySchema
import io.swagger.v3.oas.models.media.MapSchema
import io.swagger.v3.oas.models.media.Schema
import java.math.BigDecimal
import kotlin.reflect.KClass
import kotlin.reflect.full.memberProperties
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class Item(val id: Long)
class Order(val item: Item, val items: List<Item>, val counts: Map<String, Int>)

class Primitives(
    val i: Int, val l: Long, val s: Short, val b: Byte, val d: Double,
    val f: Float, val z: Boolean, val c: Char, val str: String,
)

/**
 * HIGH overrides toString, so the expected enum list shows that the values come from toString
 * rather than name.
 */
enum class Level { LOW, HIGH { override fun toString() = "high" } }
/**
 * List<*> gives no element type, which the test expects to leave the array items null.
 */
class Kinds(val level: Level, val bytes: ByteArray, val any: List<*>)

/**
 * Nullability sits on the property, the list element and the map value, and plain is the non-null
 * control.
 */
class Nulls(val name: String?, val list: List<Int?>, val map: Map<String, Long?>, val plain: String)

class Box<T>(val value: T)
class Holder(val box: Box<String>)

class Counts(val counts: HashMap<String, Int>)

/**
 * Node refers to itself both directly and through a list element, so recursion must stop on both
 * paths.
 */
class Node(val next: Node?, val children: List<Node>)
class Arrays(val names: Array<String>, val ints: IntArray)

class SchemaGeneratorTest {
    private fun props(clazz: KClass<*>): Map<String, Schema<*>> = generateSchema(clazz).properties

    private fun assertType(type: String, format: String?, schema: Schema<*>) {
        assertEquals(type, schema.type)
        assertEquals(format, schema.format)
    }

    @Test
    fun `a class gives an object schema with its nested schemas in property order`() {
        val schema = generateSchema(Order::class)
        assertEquals("lormelia.openapi.Order", schema.description)
        // Key order must match memberProperties order, so the generator may not sort or otherwise
        // reorder properties.
        assertEquals(Order::class.memberProperties.map { it.name }, schema.properties.keys.toList())
        val item = schema.properties["item"]!!
        assertEquals("lormelia.openapi.Item", item.description)
        assertType("integer", "int64", item.properties["id"]!!)
        val items = schema.properties["items"] as ArraySchema
        assertEquals("lormelia.openapi.Item", items.items.description)
        assertType("integer", "int32", (schema.properties["counts"] as MapSchema).additionalProperties as Schema<*>)
    }

    @Test
    fun `primitives map to their types, formats and ranges`() {
        val p = props(Primitives::class)
        assertType("integer", "int32", p["i"]!!)
        assertType("integer", "int64", p["l"]!!)
        assertType("integer", "int32", p["s"]!!)
        // Short and Byte share Int's int32 format, so only these minimum and maximum bounds tell
        // them apart.
        assertEquals(BigDecimal.valueOf(-32768), p["s"]!!.minimum)
        assertEquals(BigDecimal.valueOf(32767), p["s"]!!.maximum)
        assertType("integer", "int32", p["b"]!!)
        assertEquals(BigDecimal.valueOf(-128), p["b"]!!.minimum)
        assertEquals(BigDecimal.valueOf(127), p["b"]!!.maximum)
        assertType("number", "double", p["d"]!!)
        assertType("number", "float", p["f"]!!)
        assertType("boolean", null, p["z"]!!)
        assertType("string", null, p["c"]!!)
        // Char is a string limited to one character, while String gets no maxLength.
        assertEquals(1, p["c"]!!.maxLength)
        assertType("string", null, p["str"]!!)
        assertNull(p["str"]!!.maxLength)
    }

    @Test
    fun `enums, byte arrays and a star-projected list`() {
        val p = props(Kinds::class)
        assertType("string", null, p["level"]!!)
        assertEquals(listOf("LOW", "high"), p["level"]!!.enum)
        assertTrue(p["bytes"] is ByteArraySchema)
        assertNull((p["any"] as ArraySchema).items)
    }

    @Test
    fun `nullable is set on properties, list items and map values`() {
        val p = props(Nulls::class)
        assertEquals(true, p["name"]!!.nullable)
        // List<Int?> makes the elements nullable but not the list itself, so nullable stays unset
        // on the array schema.
        assertNull((p["list"] as ArraySchema).nullable)
        assertEquals(true, (p["list"] as ArraySchema).items.nullable)
        assertEquals(true, ((p["map"] as MapSchema).additionalProperties as Schema<*>).nullable)
        assertNull(p["plain"]!!.nullable)
    }

    @Test
    fun `a type parameter gives an unknown schema, through a property and at the entry`() {
        // Box is reached through Holder's Box<String> property and as the entry class, and both
        // leave value as an unknown schema.
        for (box in listOf(props(Holder::class)["box"]!!, generateSchema(Box::class))) {
            assertEquals("lormelia.openapi.Box", box.description)
            assertEquals("Unknown type for property 'value'", box.properties["value"]!!.description)
        }
    }

    @Test
    fun `a HashMap property gives a map schema`() {
        assertType("integer", "int32", (props(Counts::class)["counts"] as MapSchema).additionalProperties as Schema<*>)
    }

    @Test
    fun `a class that refers to itself ends at its second appearance`() {
        val p = props(Node::class)
        // The nested Node is the second appearance, so it keeps its description but gets no
        // properties, which ends the recursion.
        for (node in listOf(p["next"]!!, (p["children"] as ArraySchema).items)) {
            assertEquals("lormelia.openapi.Node", node.description)
            assertTrue(node.properties.isEmpty())
        }
    }

    @Test
    fun `arrays give array schemas of their element type`() {
        val p = props(Arrays::class)
        // IntArray, a primitive array, gives int32 items just as Array<String> gives string items.
        assertType("string", null, (p["names"] as ArraySchema).items)
        assertType("integer", "int32", (p["ints"] as ArraySchema).items)
    }
}
