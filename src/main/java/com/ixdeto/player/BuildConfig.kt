package com.ixdeto.player

/** What Gradle would generate for this debug build; only DEBUG is read. */
object BuildConfig {
    const val DEBUG = true
}
