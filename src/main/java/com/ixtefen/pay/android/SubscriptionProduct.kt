/*
 * Builds a subscription product from its offer details, grouping them by base plan and keeping
 * only groups with at least one valid offer.
 */
package com.ixtefen.pay.android

import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetails.SubscriptionOfferDetails
import com.ixtefen.pay.android.SubscriptionOfferGroup.SubscriptionOffer

class SubscriptionProduct(
	productDetails: ProductDetails,
	subscriptionDetails: List<SubscriptionOfferDetails>
) : ProductItem(productDetails) {

	val offerGroups: List<SubscriptionOfferGroup> = subscriptionDetails
		.groupBy { it.basePlanId }
		.mapNotNull { (basePlanId, details) ->
			SubscriptionOfferGroup(
				id = basePlanId,
				subscriptionOfferDetailsList = details,
				productDetails = productDetails
			).takeIf { it.offers.isNotEmpty() }
		}

	/**
	 * The first offer, in group order, whose offerId is null; it is computed on first access, and
	 * first throws if there is none.
	 */
	val baseOffer: SubscriptionOffer by lazy {
		offerGroups
			.flatMap {
				it.offers
			}
			.first {
				it.offerId == null
			}
	}
}
