package xyz.dalmeno.gomovies.api.providers

import unnamed.Call
import unnamed.GET
import unnamed.Header
import unnamed.ResponseBody
import unnamed.Url

interface StreamvidApi
{
	// Url overrides the base URL per call, and each caller supplies the Referer.
	@GET
	fun getPage(@Url url: String, @Header("Referer") referer: String): Call<ResponseBody>

}
