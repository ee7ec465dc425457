package hydraulic.factory.tasks

import hydraulic.factory.builds.TaskDependencies
import hydraulic.shell.Shell
import java.nio.file.Path

/**
 * A task that does little besides copy other task outputs into subdirectories named by their keys.
 * */
class GroupingTask(private val subTasks: Map<String, BuildTask>, override val cliName: String) : BuildTask {
	override fun build(shell: Shell) {
		for ((subdir, task) in subTasks) {
			// Only tasks that expose a path, either directly as Gettable or through a Gettable or
			// Path result, are copied; others are skipped.
			val srcDir = when (task) {
				is Gettable -> task.pathToGet
				is BuildTaskWithResult<*> -> when(val res = task.result) {
					is Gettable -> res.pathToGet
					is Path -> res
					else -> continue
				}
				else -> continue
			}

			// Each source is copied into a subdirectory of the shell's current directory named by
			// its map key.
			shell.cp(srcDir, shell.div(shell.dir(), subdir))
		}
	}

	/**
	 * Depending on every subtask ensures their results exist before build reads them.
	 */
	override val taskDependencies = TaskDependencies(subTasks.values.toList())

	override val taskDisplayName = "Root task"
}
