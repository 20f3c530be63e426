package com.altatix.client.request

import tools.jackson.databind.JsonNode

/** Sends widget [model] a new [state], or else an [event]. */
data class NotebookWidgetRequest(
    val path: String,
    val model: String,
    val state: JsonNode? = null,
    val event: JsonNode? = null,
)
