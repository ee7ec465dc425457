/*
 * Renders the scheduler's task graph as a text tree and counts the tasks in it. The graph is
 * mapped into display nodes whose children are sorted by subtree size. Two breadth-first passes
 * then edit those nodes: the first dims each unavailable task and drops its children, and the
 * second collapses every repeat of a task already shown. draw calls copyUnavailability before
 * building, while size does not and reads whatever unavailability the scheduler has already filled
 * in.
 */
package hydraulic.factory.builds

import com.github.ajalt.mordant.rendering.TextStyles
import com.github.ajalt.mordant.terminal.Terminal

import hydraulic.app.printables.PrettyPrintable
import hydraulic.app.printables.PrintUtils
import hydraulic.factory.tasks.BuildTask

import java.io.PrintStream
import java.util.IdentityHashMap
import java.util.LinkedList

import org.barfuin.texttree.api.DefaultNode
import org.barfuin.texttree.api.Node
import org.barfuin.texttree.api.TextTree
import org.barfuin.texttree.api.TreeOptions
import org.barfuin.texttree.api.style.TreeStyles
import org.jetbrains.annotations.VisibleForTesting

/**
 * Draw a tree of dependency, it's kinda usefull.
 *
 * You could use this...
 *
 * - Rathole down dependency rabbit holes
 * - Try and gage effort and whats entailed in a workspace
 * - To impress people... admit it... there are going to be times where you want to print this
 * - Window shop on another creatures workspace
 * - To see if you really need it or its a ton of deps you don't need.
 */
class DependencyTree(private val scheduler: BuildSystemScheduler): PrettyPrintable {
    /**
     * One rendered line of the tree, tied to its graph node; the text it shows is rebuilt whenever
     * extraLabel or dim changes it.
     */
    private class ASCIITreeNode(dependencyTree: DependencyTree, private val fancy: Boolean, val displayName: String, val taskNode: TaskGraph.Node<BuildSystemScheduler.BuildNode>): DefaultNode() {
        val unavailability: BuildTask.Unavailable?
        var extraLabel: String = ""
            set(value) {
                // Only the display name is bolded in fancy mode, never the label after it.
                setText(if (fancy) TextStyles.bold(displayName) + value else displayName + value)
                field = value
            }
        /**
         * Assigning extraLabel here also runs its setter, so the node's text is set when it is
         * built.
         */
        init {
            unavailability = taskNode.content.unavailability
            // An unavailability reason takes priority; otherwise the translated description is
            // used, and a task with no description gets an empty label.
            val label = unavailability?.let {
                "  [${unavailability.reason}]"
            } ?: taskNode.content.task.let { n ->
                n.description(dependencyTree.scheduler.translations)?.let {
                    ": $it"
                } ?: ""
            }
            extraLabel = label
        }

        /**
         * The symbol is shown only in fancy mode; plain output keeps just the name and label.
         */
        fun dim(symbol: String) = setText(if (fancy) TextStyles.dim(symbol + displayName + extraLabel) else displayName + extraLabel)
    }

    /**
     * taskNodes counts distinct tasks left after pruning; numUnavailable counts each unavailable
     * task once, however often it appears.
     */
    data class Size(val taskNodes: Int, val numUnavailable: Int) {

    }

    @VisibleForTesting
    fun draw(ansiColors: Boolean): String {
        scheduler.copyUnavailability()
        val (root, stats) = dependencyTreeToANSITree(ansiColors)
        val options = TreeOptions()
        options.setStyle(TreeStyles.UNICODE_ROUNDED)
        val tree  = TextTree.newInstance(options)

        var text = tree.render(root)
        text += System.lineSeparator() + "${stats.taskNodes} unique tasks."
        return text
    }

    override fun print(terminal: Terminal, stream: PrintStream) {
        stream.print(draw(PrintUtils.getFancy(terminal)))
    }

    override fun toString() = draw(false)

    /**
     * Rebuilds the whole display tree on every access, without colours.
     */
    val size: Size
        get() = dependencyTreeToANSITree(false).second

    private fun dependencyTreeToANSITree(fancy: Boolean): Pair<DefaultNode, Size> {
        val namedGraph = scheduler.taskGraph.map<ASCIITreeNode> { node, newChildren ->
            val task = node.content.task
            val taskDisplayName = task.taskDisplayName
            val ascii = ASCIITreeNode(this@DependencyTree, fancy = fancy,  displayName = taskDisplayName, node)
            // Smaller subtrees are listed first among siblings.
            ascii.setChildren(
                newChildren.sortedBy { it.taskNode.numberOfNodes }
            )
            ascii
        }

        var numUnavailable = 0
        val unavailableDedupe = IdentityHashMap<BuildTask, Unit>()
        iterate(namedGraph) { n ->
            val unavailability = n.unavailability
            if (unavailability != null) {
                // Remove everything under an unavailable task
                n.setText(n.taskNode.content.task.taskDisplayName + "  [${unavailability.reason}]")
                n.dim("\u2718 ")
                // iterate enqueues children after this callback runs, so descendants of an
                // unavailable task are never visited or counted through this path.
                n.setChildren(emptyList())

                if (!unavailableDedupe.containsKey(n.taskNode.content.task)) {
                    unavailableDedupe[n.taskNode.content.task] = Unit
                    numUnavailable += 1
                }
            }
        }
        unavailableDedupe.clear()

        // Breadth-first order means the first copy kept is the shallowest one: a task under the
        // root and also under a child keeps its subtree at depth one.
        val alreadySeen = mutableMapOf<BuildTask, ASCIITreeNode>()
        iterate(namedGraph) { n ->
            val task = n.taskNode.content.task
            if (alreadySeen.get(task) != null) {
                // Collapse tasks already shown elsewhere in the tree
                n.extraLabel = ""
                n.dim("\u2196\ufe0e ")
                n.setChildren(emptyList())
            } else {
                alreadySeen[task] = n
            }
        }

        return namedGraph.content to Size(alreadySeen.size, numUnavailable)
    }

    /**
     * Breadth-first walk that applies function before enqueuing the node's children, so children
     * removed by function are skipped.
     */
    private fun iterate(node:  TaskGraph.Node<ASCIITreeNode>,  function: (ASCIITreeNode) -> Unit) {
        // This could be more efficient
        val queue = LinkedList<Node>()
        queue.add(node.content)
        while (queue.isNotEmpty()) {
            val n = queue.pop() as ASCIITreeNode
            function(n)
            queue.addAll(n.children)
        }
    }
}
