/*
 * Runs an ApiCall and returns its response body as a string, throwing through !! when execute()
 * yields no body.
 */
package unnamed

inline fun ApiCall<ResponseBody>.executeToString(): String {
    val call = execute().body()
    return call!!.string()
}
