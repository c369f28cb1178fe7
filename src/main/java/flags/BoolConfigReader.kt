package flags

/** The flags shared with the game process: config.BoolConfigReader under this package's name. */
typealias BoolConfigReader = config.BoolConfigReader
