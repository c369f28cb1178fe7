/*
 * asList copies the varargs into a new List; @JvmStatic makes it static for Java.
 */
package collections

/** List helpers. */
object CollectionUtils {
    @JvmStatic
    fun <T> asList(vararg items: T): List<T> = items.toList()
}
