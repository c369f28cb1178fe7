package u9

/** The asset reader under the PK service's (obfuscated) package. */
typealias AssetLoader = assets.AssetLoader
