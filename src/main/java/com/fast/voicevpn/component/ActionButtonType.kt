/*
 * Lists the three action button styles: one square secondary style and two full-width styles.
 */
package com.fast.voicevpn.component

enum class ActionButtonType {
    SecondarySquare,
    PrimaryFullWidth,
    SecondaryFullWidth
}
