package xyz.dalmeno.gomovies.api.providers

import unnamed.Logger

/**
 * Failure counterpart of StreamtapeParseLinks2: errors are logged here, never rethrown.
 */
internal object StreamtapeParseLinks3 : (Throwable) -> Unit
{
	override fun invoke (e: Throwable)
	{
		Logger.logException(Exception(e))
	}
}
