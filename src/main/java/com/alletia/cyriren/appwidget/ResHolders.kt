/*
 * Aliases over this package's R classes; DrawableRes and Drawable2 both name R.drawable.
 */
package com.alletia.cyriren.appwidget

// The resource holders the widget code imports: R of this package under other names.
typealias IdRes = R.id
typealias LayoutIds = R.layout
typealias DrawableRes = R.drawable
typealias Drawable2 = R.drawable
typealias StringRes = R.string
typealias DimenRes = R.dimen
typealias AppWidgetColorRes = R.color
