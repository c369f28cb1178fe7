package qapm

/** Handler of the slow-function monitor's reports to Flutter. */
interface SlowFunctionListener
