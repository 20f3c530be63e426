package app.kernel

/**
 * A runtime failure carrying an error [code] alongside its [message].
 */
class CodedException(val code: Int, override val message: String) : RuntimeException(message)
