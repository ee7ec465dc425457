package hydraulic.factory.tasks

import java.nio.file.Path

/**
 * Something whose output lies at [pathToGet], to be copied out for the user.
 */
interface Gettable {
	/**
	 * Where the output lies; copying it out is left to the caller.
	 */
	val pathToGet: Path
}
