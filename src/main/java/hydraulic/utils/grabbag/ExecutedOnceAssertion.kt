package hydraulic.utils.grabbag

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Asserts that a piece of code runs only once.
 */
class ExecutedOnceAssertion {
    private val happened = AtomicBoolean(false)

    /** Throws with [message] when called a second time. */
    fun checkHappensOnce(message: String) {
        // compareAndSet lets only the first caller pass, even with racing threads.
        check(happened.compareAndSet(false, true)) { message }
    }
}
