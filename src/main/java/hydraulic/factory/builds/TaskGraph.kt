/*
 * Builds a dependency tree from a root BuildTask by recursively following each task's
 * taskDependencies. Each task is keyed by identity in taskToNodeMap, so a task reached from
 * several parents reuses one Node instance. Cycles are found by carrying the chain of tasks from
 * the root and are reported as a CircularDependencyException. Node then offers dependencies-first
 * traversal and bottom-up mapping over the finished tree.
 */
package hydraulic.factory.builds

import hydraulic.factory.tasks.BuildTask
import java.util.IdentityHashMap

class TaskGraph(root: BuildTask) {
    private val taskToNodeMap = IdentityHashMap<BuildTask, Node<BuildTask>>()

    val root = taskToNode(root, emptyList())

    /**
     * A node is stored only after all its children are built, so a task still on the current path
     * is never found in the map; that is what lets the path check see cycles.
     */
    private fun taskToNode(task: BuildTask, path: List<BuildTask>): Node<BuildTask> {
        taskToNodeMap[task]?.let { return it }
        val dependencies = task.taskDependencies.toSet()
        if (dependencies.isEmpty()) {
            return Node(task, emptyList()).also {
                taskToNodeMap[task] = it
            }
        } else {
            if (task in path) {
                val startIndex = path.indexOf(task)
                // The reported cycle starts at the first occurrence and repeats the task at the
                // end, e.g. path [A, B] reaching A gives [A, B, A].
                throw CircularDependencyException(path.subList(startIndex, path.size) + listOf(task))
            }
            return Node(task, dependencies.map { taskToNode(it, path + task) }).also {
                taskToNodeMap[task] = it
            }
        }
    }

    class Node<T>(
        val content: T,
        val dependencies: List<Node<T>>
    ) {
        /**
         * A shared dependency is counted once for every parent that reaches it.
         */
        val numberOfNodes: Int = 1 + dependencies.sumOf { it.numberOfNodes }

        fun <R> map(mapper: (Node<T>, List<R>) -> R): Node<R> = mapInner(mapper, this)

        fun forEach(body: (Node<T>) -> Unit) = forEachInner(body, this)

        /**
         * Children are mapped first, and the function receives the node plus its children's
         * already-mapped contents; shared nodes are mapped again each time they are reached.
         */
        private fun <R> mapInner(function: (Node<T>, List<R>) -> R, node: Node<T>): Node<R> {
            val newDependencies = node.dependencies.map { mapInner(function, it) }
            val new = function(node, newDependencies.map { it.content })
            return Node(new, newDependencies)
        }

        /**
         * Visits in post-order: every dependency runs before the node that needs it.
         */
        private fun forEachInner(function: (Node<T>) -> Unit, node: Node<T>) {
            for (node in node.dependencies) {
                forEachInner(function, node)
            }
            function(node)
        }
    }

    companion object {
        fun taskPathToString(path: List<BuildTask>) = path.joinToString(" ➤ ") { it.taskDisplayName }
    }
}
