package unnamed

import android.content.Context

/**
 * Base of the listeners given to an ad network, holding the context and the wrapper's listener.
 * Stand-in: the networks are stand-ins whose ads never load, so no event ever reaches it.
 */
open class BaseAdListener(val context: Context?, val listener: AdWrapper.Listener?)
