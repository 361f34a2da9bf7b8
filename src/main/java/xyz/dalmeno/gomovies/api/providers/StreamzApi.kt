package xyz.dalmeno.gomovies.api.providers

import unnamed.Call
import unnamed.GET
import unnamed.ResponseBody
import unnamed.Url

interface StreamzApi
{
	// Takes a full URL and, unlike the other provider APIs, no Referer parameter.
	@GET
	fun getPage(@Url url: String): Call<ResponseBody>

}
