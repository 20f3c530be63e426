package app.kernel

import com.altatix.client.response.FixResponse

/**
 * An error carrying a [code], a message, and the [FixResponse] that goes with it, if any.
 */
class FixException(val code: String, private val detail: String, val fix: FixResponse?) : RuntimeException(detail) {
    /**
     * Narrows the inherited nullable message to the never-null detail.
     */
    override val message: String get() = detail
}
