/*
 * Pairs a directory string with a file name string.
 */
package com.fast.voicevpn.dto

data class XrayConfig(val dir: String, val file: String)
