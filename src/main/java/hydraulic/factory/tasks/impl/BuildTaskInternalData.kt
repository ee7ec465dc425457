package hydraulic.factory.tasks.impl

import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.BuildTask.Unavailable
import org.tinylog.Logger
import java.util.WeakHashMap
import java.util.function.Supplier

/**
 * Internal data kept per BuildTask, looked up through [get].
 */
internal class BuildTaskInternalData(val buildTask: BuildTask) {
    val userKeys by lazy { HashMap<String, Any?>() }

    val autoDeps by lazy {  AutoDependencies(buildTask) }

    private var determinedUnavailability: Unavailable? = null
    private var unavailabilityWasCalculated = false
    fun calculateUnavailability(): Unavailable? {
        // The result is memoised per task, including a null result, so handles are cleared at most
        // once.
        if (unavailabilityWasCalculated) return determinedUnavailability

        val taskDependencies = buildTask.taskDependencies
        // Pairs each dependency with its effective unavailability; available dependencies are
        // dropped, so an empty list means every dependency is available.
        val unavailabilityOfTaskDependencies = taskDependencies.mapNotNullTo(ArrayList()) { it to (calculatedUnavailability(it) ?: return@mapNotNullTo null) }

        // Optional dependencies on unavailable tasks are cut off; only a dependency with no handle cut keeps its reason.
        fun shouldBeKept(pair: Pair<BuildTask, Unavailable>): Boolean {
            val (task, unavailable) = pair
            val handles = buildTask.dependencyHandles().filter { (clazz, optional, _) -> clazz == task::class.java && optional }.map { it.third }
            var cut = false
            handles.forEach { handle ->
                val target = handle.get(buildTask) as BuildTask?
                if (target == task) {
                    Logger.debug(Supplier { "Breaking optional dependency on unavailable subgraph: ${buildTask.taskDisplayName} -> ${target.taskDisplayName}: ${unavailable}" })
                    handle.set(buildTask, null)
                    cut = true
                }
            }
            // A dependency stays in the list unless an optional handle pointing at it was nulled;
            // then it is dropped.
            return !cut
        }

        unavailabilityOfTaskDependencies.removeIf { !shouldBeKept(it) }
        // Only the first remaining reason is reported, in taskDependencies order.
        determinedUnavailability = unavailabilityOfTaskDependencies.firstOrNull()?.second
        unavailabilityWasCalculated = true

        return determinedUnavailability
    }

    companion object {
        /**
         * Weak keys let entries vanish once a task is unreachable; the lock covers the getOrPut
         * because WeakHashMap is not thread-safe.
         */
        private val map = WeakHashMap<BuildTask,BuildTaskInternalData>()

        fun get(forTask: BuildTask) = synchronized(map) { map.getOrPut(forTask) { BuildTaskInternalData(forTask) } }

        /**
         * A task's own taskUnavailability is used only when none of its dependencies makes it
         * unavailable.
         */
        fun calculatedUnavailability(task: BuildTask) = get(task).calculateUnavailability() ?: task.taskUnavailability
    }
}
