package com.lanbenix.billing.ui

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

/** One row of a paywall's feature list; 0 leaves the icon or the text out. A divider follows the row when [showDivider]. */
data class Feature(@DrawableRes val icon: Int, @StringRes val text: Int, val showDivider: Boolean)
