package com.altatix.client.response

import com.altatix.client.request.RunRequest

/** A fix offered to the person: its [title] and the command it [run]s. */
data class FixResponse(val title: String, val run: RunRequest)
