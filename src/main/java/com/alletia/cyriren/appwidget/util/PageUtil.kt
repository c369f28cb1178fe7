/*
 * Classifies the from tag of a widget update. All three tags count as page actions, but only the
 * plain and local ones ask for the page buttons to be redrawn at once.
 */
package com.alletia.cyriren.appwidget.util

/** The "from" values of page/tab actions of the large widget. */
object PageUtil {
    const val PAGE_ACTION = "page_action"
    const val SMART_PAGE_ACTION = "smart_widget_page_action"
    const val LOCAL_PAGE_ACTION = "local_page_action"

    fun isPageAction(from: String): Boolean = from == PAGE_ACTION || from == SMART_PAGE_ACTION || from == LOCAL_PAGE_ACTION

    /**
     * A tab tap and a local action (close card) re-render at once from the cache, which also stores
     * the tapped tab before its request answers.
     */
    fun needRefreshPageButton(from: String): Boolean = from == PAGE_ACTION || from == LOCAL_PAGE_ACTION
}
