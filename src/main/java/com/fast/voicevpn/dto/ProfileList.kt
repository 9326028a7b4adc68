/*
 * Holds a profile's id, index, name and a nullable link.
 */
package com.fast.voicevpn.dto

data class ProfileList(
    var id: Long,
    var index: Int,
    var name: String,
    var link: Long?
)
