package xyz.dalmeno.gomovies.api.providers

import unnamed.Call
import unnamed.GET
import unnamed.Header
import unnamed.ResponseBody
import unnamed.Url

interface StreamwishApi
{
	// Each call passes a full URL and its own Referer header.
	@GET
	fun getPage(@Url url: String, @Header("Referer") referer: String): Call<ResponseBody>

}
