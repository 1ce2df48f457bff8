package com.veldeza.cast.config

/**
 * Which deployment the app talks to.
 */
enum class Site(val url: String, val label: String) {
    PRODUCTION("https://prod.example", "Production"),
    BETA("https://beta.example", "Beta");

    /** Version manifest URL for this site. */
    val versionUrl: String get() = "$url/version.json"

    companion object {
        /** Resolve a stored name, defaulting to [PRODUCTION]. */
        fun fromName(name: String?): Site =
            entries.find { it.name == name } ?: PRODUCTION
    }
}
