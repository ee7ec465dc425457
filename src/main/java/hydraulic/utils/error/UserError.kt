package hydraulic.utils.error

/**
 * A mistake of the user's own, such as a bad setting or input, shown to the user as its message alone.
 */
class UserError(override var message: String?, cause: Throwable?) : Exception(message, cause) {
    constructor(message: String) : this(message, null)

    /**
     * A cause with no message falls back to its toString, so the user never sees a null message.
     */
    constructor(cause: Throwable) : this(cause.message ?: cause.toString(), cause)

    companion object {
        /** Throws a [UserError] with [message] unless [condition] holds. */
        fun verify(condition: Boolean, message: String) {
            if (!condition) throw UserError(message)
        }
    }
}
