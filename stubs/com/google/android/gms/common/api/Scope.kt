// Stands in for com.google.android.gms.common.api.Scope (Google Play services, not on the classpath): an
// OAuth scope by its URI.
package com.google.android.gms.common.api

class Scope(val scopeUri: String)
