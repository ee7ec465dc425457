package hydraulic.factory.builds

/**
 * A task whose output can be summarized, so that cached tasks depending on it can tell when it changed.
 */
interface Summarizable {
    /**
     * A text that differs from before tells dependents the output changed.
     */
    fun summarize(): String
}
