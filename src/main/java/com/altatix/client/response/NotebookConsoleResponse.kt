package com.altatix.client.response

/** The console's [name], the project folder it runs in, and the notebook it stands for, if any. */
data class NotebookConsoleResponse(val name: String, val projectDir: String, val notebook: String? = null)
