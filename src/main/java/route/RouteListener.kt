/*
 * A callback for changes in a native screen's lifecycle state, given as the state and the route
 * name.
 */
package route

/** Hears the lifecycle of native screens, by route name. */
interface RouteListener {
    fun onLifecycleEvent(state: String, route: String)
}
