// Stand-in for jackson-module-kogera, which no registry reachable here serves: only the members
// this project calls, each handing on to jackson-module-kotlin from Maven Central.
package io.github.projectmapk.jackson.module.kogera

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonTypeRef
import com.fasterxml.jackson.module.kotlin.registerKotlinModule as kotlinRegisterKotlinModule

fun jacksonObjectMapper(): ObjectMapper = com.fasterxml.jackson.module.kotlin.jacksonObjectMapper()

fun ObjectMapper.registerKotlinModule(): ObjectMapper = kotlinRegisterKotlinModule()

inline fun <reified T> ObjectMapper.readValue(content: String): T = readValue(content, jacksonTypeRef<T>())

inline fun <reified T> ObjectMapper.readValue(parser: JsonParser): T = readValue(parser, jacksonTypeRef<T>())
