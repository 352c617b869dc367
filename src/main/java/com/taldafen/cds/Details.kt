/*
 * Holds fixed settings: a server host name and an off beta flag.
 */
package com.taldafen.cds

object Details {
    @JvmField
    val IP = "cache.server.example"
    const val BETA = false
}
