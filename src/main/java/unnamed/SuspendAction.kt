/*
 * Declares a suspending execute on an owner and an accept of a state.
 */
package unnamed

public interface SuspendAction {
    public suspend fun execute(owner: Any)
    public fun accept(state: Any)
}
