/*
 * A continuation shape that carries a coroutine context and resumes with a Result.
 */
package unnamed

import kotlin.coroutines.CoroutineContext

public interface Resumable<in T> {
	public val context: CoroutineContext

	public fun resumeWith(result: Result<T>)
}
