package hydraulic.factory.tasks

import hydraulic.shell.Shell

/**
 * A task whose result is whatever [supply] returns when the task is built.
 *
 * @param T the [BuildTask] result value type
 * */
abstract class SupplierTask<T> : BuildTaskWithResult<T> {

	abstract fun supply(shell: Shell): T

	private var _result: T? = null

	override fun build(shell: Shell) {
		_result = supply(shell)
	}

	override val result: T
		get() = _result ?: error("${this::class.java.simpleName} is being accessed before it's been built.")
}
