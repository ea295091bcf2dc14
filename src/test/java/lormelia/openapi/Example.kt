/*
 * Prints as pretty JSON the schema that generateSchema builds for User, which mixes enum,
 * nullable, list and map properties.
 */
package lormelia.openapi

import io.swagger.v3.core.util.Json

enum class Role { ADMIN, USER }

data class Address(val city: String, val zip: String?)

data class User(
    val name: String,
    val role: Role,
    val home: Address?,
    val addresses: List<Address>,
    val tags: Map<String, Int>,
)

fun main() {
    println(Json.pretty(generateSchema(User::class)))
}
