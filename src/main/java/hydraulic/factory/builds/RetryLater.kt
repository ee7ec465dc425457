/*
 * Throwable signal carrying a message and an optional retry delay.
 */
package hydraulic.factory.builds

import java.time.Duration

class RetryLater(message: String, val delay: Duration? = null): kotlin.Throwable(message)
