/*
 * Stores at most one RouteListener. Setting a new one replaces the last, and setting null removes
 * it.
 */
package route

/** Holds the one RouteListener (the QAPM plugin's) that native screens report to. */
object RouteObserverRegistry {
    /**
     * Volatile, so a listener set on one thread is seen by reads on any other thread.
     */
    @Volatile
    private var listener: RouteListener? = null

    fun setListener(listener: RouteListener?) {
        this.listener = listener
    }

    fun getListener(): RouteListener? = listener
}
