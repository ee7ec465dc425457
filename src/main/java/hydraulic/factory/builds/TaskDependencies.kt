package hydraulic.factory.builds

import hydraulic.factory.tasks.BuildTask

/**
 * The tasks that a task depends on.
 */
open class TaskDependencies(tasks: List<BuildTask>) : List<BuildTask> by tasks
