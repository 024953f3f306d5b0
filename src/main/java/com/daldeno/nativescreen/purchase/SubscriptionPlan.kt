package com.daldeno.nativescreen.purchase

import org.json.JSONObject

/**
 * One plan of /subscribers, in the shape PurchaseFlow.normalize gives it. PurchaseFlow calls
 * getId() (sent as the plan of /StartSubscription) and getName() (the QR title) by reflection.
 * Prices are in toman; discountPrice is what the user pays.
 */
data class SubscriptionPlan(
    val id: String,
    val name: String,
    val duration: Int,
    val price: Long,
    val discountPrice: Long,
) {
    /** Whole percent off, 0 when the discount price is not below the price. */
    val discountPercent: Int
        get() = if (price > 0 && discountPrice in 1 until price) ((price - discountPrice) * 100 / price).toInt() else 0

    companion object {
        /** The plans of a normalized /subscribers answer, in its order; plans without an id are left out. */
        fun listFrom(json: JSONObject): List<SubscriptionPlan> {
            val list = json.optJSONArray("subscriptions") ?: return emptyList()
            return (0 until list.length()).mapNotNull { index ->
                val plan = list.optJSONObject(index) ?: return@mapNotNull null
                val id = plan.opt("ID")?.takeIf { it != JSONObject.NULL }?.toString() ?: return@mapNotNull null
                SubscriptionPlan(id, plan.optString("name"), plan.optInt("duration"), plan.optLong("price"), plan.optLong("DiscountPrice"))
            }
        }
    }
}
