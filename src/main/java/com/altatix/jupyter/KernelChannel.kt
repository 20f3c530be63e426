package com.altatix.jupyter

/** The sockets of a Jupyter kernel. */
enum class KernelChannel { SHELL, IOPUB, CONTROL, STDIN }
