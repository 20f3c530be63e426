/*
 * Holds the one Jackson mapper, with Kotlin support, that ignores JSON properties its target class
 * lacks.
 */
package com.altatix.client

import tools.jackson.databind.DeserializationFeature
import tools.jackson.databind.json.JsonMapper
import tools.jackson.module.kotlin.kotlinModule

/** The JSON mapper shared by the library. */
object Json {
    val mapper: JsonMapper = JsonMapper.builder()
        .addModule(kotlinModule())
        .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
        .build()
}
