/*
 * Tests task naming, cycle detection, unavailability, serial against parallel runs and path
 * resolution. Some tests go through runApp on a TestApp with a fixed task set; others call
 * TaskGraph, BuildSystemScheduler and a BuildContext directly. Leaf records whether build ran and
 * reports itself unavailable when given a reason. Optional, Required and Mixed reach their
 * dependencies only through fields, while Chain lists its dependencies in taskDependencies.
 */
package hydraulic.factory.builds

import hydraulic.diskcache.DiskCache
import hydraulic.factory.Project
import hydraulic.factory.TestApp
import hydraulic.factory.dataUrl
import hydraulic.factory.run
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.Gettable
import hydraulic.shell.Shell
import java.nio.file.Path
import java.util.concurrent.ExecutionException
import java.util.zip.ZipFile
import kotlin.io.path.createDirectories
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertSame
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

/**
 * A null reason leaves the task available.
 */
open class Leaf(override val cliName: String, private val unavailable: String? = null) : BuildTask {
    var built = false
    override val taskUnavailability get() = unavailable?.let { BuildTask.Unavailable(it) }
    override fun build(shell: Shell) {
        built = true
    }
}

/**
 * The field is a nullable var: when its Leaf is unavailable, the unavailability test expects build
 * to see null.
 */
class Optional(var dependency: Leaf?) : Leaf("optional") {
    var sawDependency: Leaf? = null
    override fun build(shell: Shell) {
        super.build(shell)
        sawDependency = dependency
    }
}

/**
 * A non-null dependency: if it is unavailable, the whole execution fails.
 */
class Required(val dependency: Leaf) : Leaf("required")

class Mixed(var optional: Leaf?, val dependency: Leaf) : Leaf("mixed")

/**
 * A Gettable task whose pathToGet holds the files that make copies to the output.
 */
class Folder(override val cliName: String, override val pathToGet: Path) : BuildTask, Gettable {
    override fun build(shell: Shell) {}
}

/**
 * The list is mutable so that a cycle can be closed once both tasks exist.
 */
class Chain(override val cliName: String, val next: MutableList<BuildTask> = mutableListOf()) : BuildTask {
    override val taskDependencies get() = TaskDependencies(next)
    override val taskDisplayName get() = cliName
    override fun build(shell: Shell) {}
}

class SchedulerTest {
    @TempDir
    lateinit var dir: Path

    private fun runApp(tasks: Set<BuildTask>, vararg args: String) =
        run(TestApp(dir) { tasks }, "-f", dir.resolve("test.conf").toString(), *args)

    @Test
    fun `task names`() {
        // An unknown task name ends with exit code 2.
        assertEquals(2, runApp(setOf(Leaf("a")), "make", "nothing").exitCode)

        val mac = dir.resolve("mac").createDirectories().also { it.resolve("m").writeText("mac") }
        val linux = dir.resolve("linux").createDirectories().also { it.resolve("l").writeText("linux") }
        // make app builds both tasks named under "app/", each into out/<last part of its name>.
        val grouped = runApp(setOf(Folder("app/mac", mac), Folder("app/linux", linux)), "make", "app", "-o", "out")
        assertEquals(0, grouped.exitCode)
        assertEquals("mac", dir.resolve("out/mac/m").readText())
        assertEquals("linux", dir.resolve("out/linux/l").readText())

        // Two tasks with the same exact name are refused with exit code 2.
        val ambiguous = runApp(setOf(Folder("app", mac), Folder("app", linux)), "make", "app")
        assertEquals(2, ambiguous.exitCode)
        assertContains(ambiguous.err, "Task app is ambiguous")
    }

    @Test
    fun `a cycle names its tasks in order`() {
        val a = Chain("a")
        val b = Chain("b", mutableListOf(a))
        a.next += b
        // Building the graph alone throws. The message lists the cycle from its first task back to
        // itself, without root.
        val e = assertThrows<CircularDependencyException> { TaskGraph(Chain("root", mutableListOf(a))) }
        assertEquals("Circular dependency: a ➤ b ➤ a", e.message)
    }

    @Test
    fun `unavailability`() {
        val root = runApp(setOf(Leaf("off", "switched off")), "make", "off")
        assertEquals(1, root.exitCode)
        assertContains(root.err, "Requested task 'off' is unavailable: switched off")

        val cut = Leaf("cut", "gone")
        val optional = Optional(cut)
        // The unavailable dependency is cleared, and the optional task still builds.
        BuildSystemScheduler(optional).execute(dir)
        assertEquals(true, optional.built)
        assertNull(optional.sawDependency)

        val required = Required(Leaf("needed", "gone"))
        val e = assertThrows<BuildSystemScheduler.TaskUnavailable> { BuildSystemScheduler(required).execute(dir) }
        assertEquals("Requested task 'required' is unavailable: gone", e.message)

        // An optional dependency of the same class that points elsewhere doesn't excuse the required one.
        val mixed = Mixed(Leaf("other"), Leaf("needed", "gone"))
        assertThrows<BuildSystemScheduler.TaskUnavailable> { BuildSystemScheduler(mixed).execute(dir) }
        // An available optional dependency keeps its value.
        assertEquals("other", mixed.optional?.cliName)
    }

    @Test
    fun `scheduling`() {
        val project = Project(dir, "download.url = \"${dataUrl("same")}\"\narchive.file-name = \"file.zip\"\n")
        fun archived(parallelism: String, out: String): List<String> {
            // --rerun=all makes every call really build, so the second archive is made afresh and
            // not copied from the cache. The helper returns each zip entry as "name=content".
            assertEquals(0, project.run("--parallelism", parallelism, "make", "archive", "-o", out, "--rerun=all").exitCode)
            return ZipFile(dir.resolve("$out/file.zip").toFile()).use { zip ->
                zip.entries().toList().map { it.name + "=" + zip.getInputStream(it).readBytes().decodeToString() }
            }
        }
        assertEquals(listOf("data=same"), archived("1", "serial"))
        // Two parallel slots must give the same zip as one.
        assertEquals(archived("1", "serial"), archived("2", "parallel"))

        val failing = object : Leaf("failing") {
            override fun build(shell: Shell) = error("broken")
        }
        val scheduler = BuildSystemScheduler(Required(failing)).apply { parallelism = 2 }
        // The failure reaches the caller as an ExecutionException wrapping TaskFailure, which in
        // turn wraps the task's own "broken" error.
        val e = assertThrows<ExecutionException> { scheduler.execute(dir) }
        assertIs<BuildSystemScheduler.TaskFailure>(e.cause)
        assertEquals("broken", e.cause!!.cause!!.message)
    }

    @Test
    fun `resolving paths`() {
        val app = Leaf("app")
        val origin = dir.resolve("origin")
        // A context whose cache throws if read, so these resolutions must not touch it; only "app"
        // is found by name.
        val context = object : BuildContext {
            override val cache: DiskCache get() = error("unused")
            override val originDirectory = origin
            override fun taskByNameOrNull(name: NormalizedCliName) = app.takeIf { name == "app" }
        }
        val other = Leaf("other")
        // An ORIGIN/ prefix resolves against the origin folder with no task and no path inside a
        // task.
        assertEquals(BuildContext.ResolutionResult(origin.resolve("x"), null, null), context.resolvePath(other, "ORIGIN/x"))
        // A plain relative path with a task resolves under origin/<that task's cliName>.
        assertEquals(origin.resolve("other/x"), context.resolvePath(other, "x").result)
        // With no task, origin/app/../../elsewhere normalizes to dir/elsewhere, outside every
        // task, so no task is given.
        val outside = context.resolvePath(null, "app/../../elsewhere")
        assertEquals(dir.resolve("elsewhere"), outside.result)
        assertNull(outside.task)
        // A path inside app's folder gives app as the task and the rest of the path as pathInTask.
        val inner = context.resolvePath(null, "app/sub/file")
        assertSame(app, inner.task)
        assertEquals("sub/file", inner.pathInTask)
    }
}
