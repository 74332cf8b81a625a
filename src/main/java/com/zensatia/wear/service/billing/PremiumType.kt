package com.zensatia.wear.service.billing

/** The paid account types the phone reports. */
enum class PremiumType {
    ACCOUNT_TYPE_PAID,
    ACCOUNT_TYPE_SUBSCRIPTION
}
