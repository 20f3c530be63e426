package com.altatix.client.request

/** A command that a fix runs, in the project folder labelled [folder] (relative to the open folder). */
data class RunRequest(val folder: String, val command: List<String>)
