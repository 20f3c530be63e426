package com.altatix.client.request

/** Runs [code] as cell [cell], at [index] in the notebook or file at [path]. */
data class NotebookRunRequest(val path: String, val cell: String, val index: Int, val code: String)
