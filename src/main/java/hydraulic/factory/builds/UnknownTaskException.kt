package hydraulic.factory.builds

/**
 * A task's cliName, such as `download` or `app/mac`.
 */
typealias NormalizedCliName = String

/**
 * Unchecked, so it needn't be declared where tasks are looked up.
 */
class UnknownTaskException(val name: NormalizedCliName) : RuntimeException("Unknown task: $name")
