/*
 * A callback that receives a list of ServerItem results in one call.
 */
package unnamed

interface ResultListener {

    fun onResults(listServer: List<ServerItem>)

}
