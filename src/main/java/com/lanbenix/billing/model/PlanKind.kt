package com.lanbenix.billing.model

/** The paywall's two weekly plans. */
enum class PlanKind { TRIAL, DIRECT }
