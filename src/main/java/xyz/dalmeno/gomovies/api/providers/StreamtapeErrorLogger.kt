package xyz.dalmeno.gomovies.api.providers

import unnamed.Logger

/**
 * Failure counterpart of StreamtapeLinksCallback: errors are logged here, never rethrown.
 */
internal object StreamtapeErrorLogger : (Throwable) -> Unit
{
	override fun invoke (e: Throwable)
	{
		// The throwable becomes the cause of a new Exception before logging.
		Logger.logException(Exception(e))
	}
}
