/*
 * Rewarded video ad listener built on BaseAdListener with both arguments null.
 */
package unnamed

import com.facebook.ads.RewardedVideoAdListener

class RewardedVideoHandler protected constructor() : BaseAdListener(null, null), RewardedVideoAdListener
