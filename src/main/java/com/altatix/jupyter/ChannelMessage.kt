package com.altatix.jupyter

/** A [message] as it arrived on [channel]. */
data class ChannelMessage(val channel: KernelChannel, val message: JupyterMessage)
