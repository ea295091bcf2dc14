/*
 * Builds an OpenAPI schema tree for a Kotlin type by reflection, using the swagger models library.
 * The public entry turns a class into a type and passes it to one recursive function, which picks
 * a schema kind from the type's classifier through the small predicate extensions at the bottom.
 * Collections, arrays and map values recurse on their type arguments, and classes recurse on each
 * non-private property. A set of classes on the current path is threaded through the recursion so
 * that self-referring classes end. Nullable types get the nullable flag after the schema is built.
 */
package lormelia.openapi

import io.swagger.v3.oas.models.media.ArraySchema
import io.swagger.v3.oas.models.media.BooleanSchema
import io.swagger.v3.oas.models.media.ByteArraySchema
import io.swagger.v3.oas.models.media.IntegerSchema
import io.swagger.v3.oas.models.media.MapSchema
import io.swagger.v3.oas.models.media.NumberSchema
import io.swagger.v3.oas.models.media.ObjectSchema
import io.swagger.v3.oas.models.media.Schema
import io.swagger.v3.oas.models.media.StringSchema

import java.math.BigDecimal

import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlin.reflect.KVisibility
import kotlin.reflect.full.isSubclassOf
import kotlin.reflect.full.memberProperties
import kotlin.reflect.full.starProjectedType

/**
 * Entry point; starProjectedType uses star projections for generic parameters and a non-null type.
 */
fun generateSchema(clazz: KClass<*>): Schema<*> {
    return generateTypedSchema(clazz.starProjectedType)
}

/**
 * Returns one schema per call; seen holds only the classes above this one on the current path and
 * is never mutated, so each branch of the recursion has its own copy.
 */
private fun generateTypedSchema(type: KType, seen: Set<KClass<*>> = emptySet()): Schema<*> {
    // Branch order matters: ByteArray must be tested before isCollection, because ByteArray is a
    // Java array and would otherwise become an array of integers.
    val schema: Schema<*> = when {
        type.isString() -> {
            StringSchema()
        }
        type.isInt() -> {
            IntegerSchema().apply {
                format = "int32"
            }
        }
        type.isLong() -> {
            IntegerSchema().apply {
                format = "int64"
            }
        }
        // Short is widened to int32 and limited by its own bounds, so the schema allows -32768 to
        // 32767.
        type.isShort() -> {
            IntegerSchema().apply {
                format = "int32"
                maximum = BigDecimal.valueOf(Short.MAX_VALUE.toLong())
                minimum = BigDecimal.valueOf(Short.MIN_VALUE.toLong())
            }
        }
        // Byte follows the same pattern, giving a range of -128 to 127.
        type.isByte() -> {
            IntegerSchema().apply {
                format = "int32"
                maximum = BigDecimal.valueOf(Byte.MAX_VALUE.toLong())
                minimum = BigDecimal.valueOf(Byte.MIN_VALUE.toLong())
            }
        }
        type.isBoolean() -> {
            BooleanSchema()
        }
        type.isDouble() -> {
            NumberSchema().apply {
                format = "double"
            }
        }
        type.isFloat() -> {
            NumberSchema().apply {
                format = "float"
            }
        }
        type.isChar() -> {
            StringSchema().apply {
                maxLength = 1
            }
        }
        type.isEnum() -> {
            StringSchema().apply {
                // Each constant's toString is used, so an enum that overrides toString lists that
                // text rather than its declared name.
                `enum` = (type.classifier as KClass<*>).java.enumConstants.map { it.toString() }
            }
        }
        type.isByteArray() -> {
            ByteArraySchema()
        }
        type.isCollection() -> {
            // A star projection such as List<*> has a null argument type, so the array is left
            // without an items schema. A primitive array such as IntArray has no type argument, so
            // its element type comes from the Java component type.
            val arg = type.arguments.firstOrNull()
            val argType = if (arg != null) arg.type
                else (type.classifier as KClass<*>).java.componentType?.kotlin?.starProjectedType
            ArraySchema().apply {
                if (argType != null) {
                    items = generateTypedSchema(argType, seen)
                }
            }
        }
        type.isMap() -> {
            // The value type is the second type argument of Map<K, V>
            val arg = type.arguments.getOrNull(1)
            // Only the value type is described; the key type is not read.
            val argType = arg?.type
            MapSchema().apply {
                if (argType != null) {
                    additionalProperties = generateTypedSchema(argType, seen)
                }
            }
        }
        else -> {
            val kc = type.classifier as KClass<*>
            // A class already being generated on this path gets its name alone, so a class that
            // refers to itself ends there. Private properties are left out.
            val props = if (kc in seen) emptyList()
                else kc.memberProperties.filter { it.visibility != KVisibility.PRIVATE }
            ObjectSchema().apply {
                description = kc.qualifiedName
                // A LinkedHashMap keeps properties in the order memberProperties returns them.
                properties = LinkedHashMap()
                for (prop in props) {
                    val propType = prop.returnType
                    val propKC = propType.classifier

                    when {
                        propKC is KClass<*> -> {
                            // Adding kc only for this call means a class met twice on separate
                            // paths is expanded both times, while a class Node with a property
                            // next: Node? yields a nested object whose description is the Node
                            // name, with no properties and nullable set.
                            properties[prop.name] = generateTypedSchema(propType, seen + kc)
                        }
                        else -> {
                            properties[prop.name] = Schema<Any>().apply {
                                description = "Unknown type for property '${prop.name}'"
                            }
                        }
                    }
                }
            }
        }
    }

    // Applied after every branch, so String? becomes a nullable StringSchema and a nullable
    // self-reference keeps the flag too.
    if (type.isMarkedNullable) {
        schema.nullable = true
    }

    return schema
}

/**
 * These predicates compare only the classifier, so nullability and type arguments are ignored and
 * Int? passes isInt.
 */
private fun KType.isString(): Boolean {
    return this.classifier == String::class
}

private fun KType.isInt(): Boolean {
    return this.classifier == Int::class
}

private fun KType.isLong(): Boolean {
    return this.classifier == Long::class
}

private fun KType.isShort(): Boolean {
    return this.classifier == Short::class
}

private fun KType.isByte(): Boolean {
    return this.classifier == Byte::class
}

private fun KType.isBoolean(): Boolean {
    return this.classifier == Boolean::class
}

private fun KType.isDouble(): Boolean {
    return this.classifier == Double::class
}

private fun KType.isFloat(): Boolean {
    return this.classifier == Float::class
}

private fun KType.isChar(): Boolean {
    return this.classifier == Char::class
}

private fun KType.isEnum(): Boolean {
    val kc = this.classifier as? KClass<*> ?: return false
    return kc.isSubclassOf(Enum::class)
}

private fun KType.isCollection(): Boolean {
    val kc = this.classifier as? KClass<*> ?: return false
    // Any Java array counts, so Array<T> reads its type argument while primitive arrays such as
    // IntArray fall back to their component type.
    return kc.isSubclassOf(Collection::class) || kc.java.isArray
}

private fun KType.isMap(): Boolean {
    val kc = this.classifier as? KClass<*> ?: return false
    return kc.isSubclassOf(Map::class)
}

private fun KType.isByteArray(): Boolean {
    return this.classifier == ByteArray::class
}
