package com.altatix.client.response

/** The kernel's variables, and how many more there are past those listed. */
data class NotebookVariablesResponse(val variables: List<NotebookVariable> = emptyList(), val more: Int = 0)

data class NotebookVariable(val name: String, val type: String, val value: String)
