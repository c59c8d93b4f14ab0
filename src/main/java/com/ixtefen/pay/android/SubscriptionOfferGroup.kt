/*
 * Groups the offers that share one base plan and drops those that cannot be shown or bought. Each
 * kept SubscriptionOffer flattens its cheapest pricing phase into plain fields, so price data is
 * read once at construction.
 */
package com.ixtefen.pay.android

import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetails.PricingPhase
import com.android.billingclient.api.ProductDetails.SubscriptionOfferDetails

class SubscriptionOfferGroup internal constructor(
	private val id: String,
	subscriptionOfferDetailsList: List<SubscriptionOfferDetails>,
	private val productDetails: ProductDetails
) {
	/**
	 * Offers keep input order; rejected ones are dropped, so the list may be empty, which
	 * SubscriptionProduct uses to discard the whole group.
	 */
	val offers: List<SubscriptionOffer> = subscriptionOfferDetailsList.mapNotNull { createOffer(it) }

	private fun createOffer(subscriptionOfferDetails: SubscriptionOfferDetails): SubscriptionOffer? {
		// Skipping offers without phases also keeps cheapestPricingPhase from ever running on an
		// empty list here.
		if (subscriptionOfferDetails.pricingPhases.pricingPhaseList.isEmpty()) {
			return null
		}

		if (subscriptionOfferDetails.offerToken.isEmpty()) {
			return null
		}

		return SubscriptionOffer(subscriptionOfferDetails)
	}

	class SubscriptionOffer internal constructor(subscriptionOfferDetails: SubscriptionOfferDetails) {

		val offerId: String? = subscriptionOfferDetails.offerId

		private val offerToken: String = subscriptionOfferDetails.offerToken

		private val offerTags: List<String> = subscriptionOfferDetails.offerTags

		private val pricingPhase: PricingPhase = subscriptionOfferDetails.cheapestPricingPhase()

		private val formattedPrice: String = pricingPhase.formattedPrice

		val priceAmountMicros: Long = pricingPhase.priceAmountMicros

		val currencyCode: String = pricingPhase.priceCurrencyCode

		private val recurrenceMode: Int = pricingPhase.recurrenceMode

		private val billingPeriod: String = pricingPhase.billingPeriod

		private val billingCycleCount: Int = pricingPhase.billingCycleCount

		val offerToken2: String get() =
			offerToken

		val formattedPrice4: String get() =
			formattedPrice
	}
}
