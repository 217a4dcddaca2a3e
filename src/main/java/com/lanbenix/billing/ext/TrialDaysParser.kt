package com.lanbenix.billing.ext

import java.time.Period

object TrialDaysParser {
    /** An ISO 8601 period (P3D, P1W, P1M) in days, a month as 30 and a year as 365; 0 for null or unreadable. */
    fun parse(rawTrial: String?): Int =
        runCatching { Period.parse(rawTrial!!) }.getOrNull()?.let { it.years * 365 + it.months * 30 + it.days } ?: 0
}
