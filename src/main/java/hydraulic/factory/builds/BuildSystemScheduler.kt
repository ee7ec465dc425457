package hydraulic.factory.builds

/**
 * Name of the directory that holds build output.
 */
private const val FACTORY_OUTPUT = "factory-output"
