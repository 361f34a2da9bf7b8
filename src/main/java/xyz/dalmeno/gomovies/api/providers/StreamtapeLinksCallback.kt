package xyz.dalmeno.gomovies.api.providers

import unnamed.LinkPlayListener
import xyz.dalmeno.gomovies.model.LinkPlay

/**
 * Adapts a LinkPlayListener to a plain function type for success handlers.
 */
internal class StreamtapeLinksCallback (
	private val callback: LinkPlayListener
) : (List<LinkPlay>) -> Unit
{
	override fun invoke (list: List<LinkPlay>)
	{
		// Called on the main thread, also with an empty list.
		callback.onLinksLoaded(list)
	}
}
