// Stands in for com.facebook.ads.Ad (Facebook Audience Network, not served): an ad, as the listener
// callbacks name it.
package com.facebook.ads

interface Ad
