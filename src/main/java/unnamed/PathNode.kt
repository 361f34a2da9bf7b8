/*
 * A tree node that holds a path, a key, a link to its parent and a settable iterator over its
 * children.
 */
package unnamed

import java.nio.file.Path

internal class PathNode internal constructor(
  val path: Path,
  val key: Any?,
  val parent: PathNode?
) {
  var children: Iterator<PathNode>? = null
}
