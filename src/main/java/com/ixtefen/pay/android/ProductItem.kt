/*
 * Common base for billing products: the factory turns a ProductDetails into a one-time or
 * subscription item, and the price getters dispatch on the sealed subtype, reading a
 * subscription's price from its base offer.
 */
package com.ixtefen.pay.android

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails

sealed class ProductItem(val details: ProductDetails) {

	private val title: String = details.title

	private val name: String = details.name

	private val description: String = details.description

	private val productId: String = details.productId

	/**
	 * On a SubscriptionProduct each price getter forces the lazy baseOffer, which throws if no
	 * offer has a null offerId.
	 */
	val formattedPrice2: String
		get() =
			when (this) {
				is OneTimeProduct -> formattedPrice3
				is SubscriptionProduct -> baseOffer.formattedPrice4
			}

	val priceAmountMicros: Long
		get() =
			when (this) {
				is OneTimeProduct -> priceAmountMicros2
				is SubscriptionProduct -> baseOffer.priceAmountMicros
			}

	val currencyCode: String
		get() =
			when (this) {
				is OneTimeProduct -> currencyCode2
				is SubscriptionProduct -> baseOffer.currencyCode
			}

	val productId2: String get() =
		productId

	companion object Factory {

		@JvmStatic
		fun create(productDetails: ProductDetails): ProductItem? {
			return when (productDetails.productType) {
				BillingClient.ProductType.INAPP -> {
					productDetails.oneTimePurchaseOfferDetails?.let { offer ->
						OneTimeProduct(productDetails, offer)
					}
				}
				BillingClient.ProductType.SUBS -> {
					productDetails.subscriptionOfferDetails?.let { offerDetails ->
						SubscriptionProduct(productDetails, offerDetails).takeIf {
							it.offerGroups.isNotEmpty()
						}
					}
				}
				else -> null
			}
		}
	}
}
