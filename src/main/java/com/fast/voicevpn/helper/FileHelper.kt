/*
 * Writes whole text files, making any missing parent folders first.
 */
package com.fast.voicevpn.helper

import java.io.File

object FileHelper {
    /**
     * Writes text as the whole content of file, creating the file and its folders when missing.
     */
    fun createOrUpdate(file: File, text: String) {
        file.parentFile?.mkdirs()
        file.writeText(text)
    }
}
