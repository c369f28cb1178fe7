package slowfunction

/** The QAPM plugin's name for qapm.SlowFunctionListener. */
interface SlowFunctionListener : qapm.SlowFunctionListener
