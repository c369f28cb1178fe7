/*
 * Implemented by LaunchCallback, which opens the route on code 0.
 */
package com.alletia.flutter.engine

/** The answer of EngineLoader.load: code 0 with the assets to start the engine with, else an error. */
interface LoadCallback {
    fun onResult(code: Int, msg: String?, info: AssetsInfo?)
}
