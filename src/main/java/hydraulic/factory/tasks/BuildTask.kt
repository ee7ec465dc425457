package hydraulic.factory.tasks

import hydraulic.factory.builds.TaskDependencies
import hydraulic.factory.tasks.impl.BuildTaskInternalData
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle
import hydraulic.shell.Shell
import java.util.ResourceBundle

interface BuildTask {

	val taskDependencies: TaskDependencies
		get() = BuildTaskInternalData.get(this).autoDeps

	/**
	 * Whether this task downloads stuff from the network.
	 */
	val downloadsFromNetwork: Boolean
		get() = false

	/**
	 * For example a class named FooBarTask gets the CLI name "foo-bar".
	 */
	val cliName: String
		get() = getClassNameWithoutTaskSuffix().toCasingStyle(CasingStyle.KEBAB_CASE)

	/** The name displayed for this task, with the display label appended if one is set. */
	val taskDisplayName: String
		get() {
			// FooBarTask displays as its natural title-cased name, plus " label" when a
			// DISPLAY_LABEL extra is present.
			val base = getClassNameWithoutTaskSuffix().toCasingStyle(CasingStyle.NATURAL_TITLE_CASE)
			val extra = taskExtraData[DISPLAY_LABEL]?.let { " $it" } ?: ""
			return base + extra
		}

	/**
	 * Non-null if this task is not available, carrying the reason why.
	 */
	val taskUnavailability: Unavailable?
		get() = null

	val taskExtraData: Map<String, Any?>
		get() = BuildTaskInternalData.get(this).userKeys

	/**
	 * Whether this task needs exclusive access to the console.
	 */
	val usesConsole: Boolean
		get() = false

	/**
	 * Looks up this task's description in [translations]. Null if there are no translations or no such key.
	 */
	fun description(translations: ResourceBundle?): String? {
		if (translations == null) return null
		// The key uses the raw class name without the "Task" suffix, e.g.
		// "tasks.FooBar.description".
		val bundleKey = "tasks.${getClassNameWithoutTaskSuffix()}.description"
		return if (translations.containsKey(bundleKey)) translations.getString(bundleKey) else null
	}

	/**
	 * Only the simple name's final "Task" suffix is removed; a class without it keeps its full
	 * name.
	 */
	private fun getClassNameWithoutTaskSuffix(): String {
		return this::class.java.simpleName.removeSuffix("Task")
	}

	fun build(shell: Shell)

	open class Unavailable(val reason: String) {
		override fun toString() = reason
	}

	/**
	 * JvmOverloads lets Java callers omit the message and get the default built from the key.
	 */
	class DisabledByConfiguration @JvmOverloads constructor(val key: String, message: String = "Disabled by configuration key $key")
		: Unavailable(message)

	companion object {
		const val DISPLAY_LABEL = "display-label"
	}
}
