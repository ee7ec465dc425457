/*
 * Exception holding a task dependency cycle, rendered into its message.
 */
package hydraulic.factory.builds

import hydraulic.factory.tasks.BuildTask

class CircularDependencyException(val cycle: List<BuildTask>) :
    RuntimeException("Circular dependency: " + TaskGraph.taskPathToString(cycle)) {
}
