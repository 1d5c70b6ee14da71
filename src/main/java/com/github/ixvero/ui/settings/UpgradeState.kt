/*
 * Holds the outcome of one upgrade check: a flag on success, otherwise an error text.
 */
package com.github.ixvero.ui.settings

data class UpgradeState(
    val hasUpgrade: Boolean? = null,
    val error: String? = null
)
