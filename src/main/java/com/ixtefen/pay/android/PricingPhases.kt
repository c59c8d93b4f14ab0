/*
 * Picks a subscription offer's lowest-priced pricing phase, giving each offer one representative
 * price.
 */
package com.ixtefen.pay.android

import com.android.billingclient.api.ProductDetails.PricingPhase
import com.android.billingclient.api.ProductDetails.SubscriptionOfferDetails

internal fun SubscriptionOfferDetails.cheapestPricingPhase(): PricingPhase {
	return findCheapestPricingPhase()
}

private fun SubscriptionOfferDetails.findCheapestPricingPhase(): PricingPhase {
	// Ties keep the first phase; an empty list throws.
	return pricingPhases.pricingPhaseList.minBy {
		it.priceAmountMicros
	}
}
