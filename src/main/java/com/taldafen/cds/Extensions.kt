/*
 * Writes a string to a DataOutputStream as an int length followed by its UTF-16 chars, and returns
 * the stream so calls can be chained.
 */
@file:JvmName("Extensions")

package com.taldafen.cds

import java.io.DataOutputStream

fun DataOutputStream.writeString(string: String) = apply {
    // Write failures propagate to the caller
    try {
        // For "ab" this writes the int 2 and then two 2-byte chars, eight bytes in all.
        writeInt(string.length)
        for (it in string)
            writeChar(it.code)
    } catch (e: Exception) {
        throw e
    }
}
