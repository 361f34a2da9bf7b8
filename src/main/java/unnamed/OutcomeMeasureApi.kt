package unnamed

import org.json.JSONObject

internal class OutcomeMeasureApi(client: ApiClient) : BaseApi(client) {
    /**
     * Posts jsonObject to the relative path outcomes/measure through the shared client.
     */
    override fun postMeasure(jsonObject: JSONObject, responseHandler: ResponseHandler) {
        client.post("outcomes/measure", jsonObject, responseHandler)
    }
}
