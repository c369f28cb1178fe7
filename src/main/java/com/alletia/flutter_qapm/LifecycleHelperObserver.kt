/*
 * Turns AndroidX lifecycle events from one owner into state names and reports them, with route, to
 * the listener held by RouteObserverRegistry. route and owner must be set before any event
 * arrives. Nothing is reported while no listener is registered.
 */
package com.alletia.flutter_qapm

import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import route.RouteObserverRegistry

class LifecycleHelperObserver: LifecycleEventObserver {
  lateinit var route: String
  lateinit var  owner: LifecycleOwner
  override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
    RouteObserverRegistry.getListener()?.also {
      // ON_CREATE and ON_ANY fall to the else branch and are reported as "onUnknown".
      val state = when(event) {
        Lifecycle.Event.ON_START -> {
          "onStart"
        }
        Lifecycle.Event.ON_RESUME -> {
          if (source is Fragment) {
            // A Fragment that is not user-visible returns here without reporting, so hidden pages
            // send no onResume or onPause.
            if (!source.userVisibleHint) {
              return
            }
          }
          "onResume"
        }
        Lifecycle.Event.ON_PAUSE -> {
          if (source is Fragment) {
            if (!source.userVisibleHint) {
              return
            }
          }
          "onPause"
        }
        Lifecycle.Event.ON_STOP -> {
          "onStop"
        }
        Lifecycle.Event.ON_DESTROY -> {
          // The observer removes itself from owner rather than source, so owner must be the
          // lifecycle it observes. onDestroy is still reported.
          owner.lifecycle.removeObserver(this)
          "onDestroy"
        }
        else -> {
          "onUnknown"
        }
      }
      it.onLifecycleEvent(state, route)
    }
  }
}
