// Stands in for com.facebook.ads.AdError (Facebook Audience Network, not served): the error a failed load
// reports.
package com.facebook.ads

class AdError(val errorCode: Int, val errorMessage: String?)
