package hydraulic.factory.tasks

/**
 * A task that produces a [result] once built.
 */
interface BuildTaskWithResult<T> : BuildTask {
	/**
	 * Meant to be read only once the task has been built.
	 */
	val result: T
}
