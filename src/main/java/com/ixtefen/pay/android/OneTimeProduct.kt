/*
 * Wraps an in-app product and copies its one-time offer's price, formatted price and currency code
 * at construction, exposing them to ProductItem's shared getters.
 */
package com.ixtefen.pay.android

import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetails.OneTimePurchaseOfferDetails

internal class OneTimeProduct(
	productDetails: ProductDetails,
	oneTimePurchaseOfferDetails: OneTimePurchaseOfferDetails
) : ProductItem(productDetails) {

	/**
	 * Micros are millionths of the currency unit, so 1990000 means 1.99.
	 */
	private val amountMicros: Long =
		oneTimePurchaseOfferDetails.priceAmountMicros

	private val formattedPrice: String =
		oneTimePurchaseOfferDetails.formattedPrice

	private val priceCurrencyCode: String =
		oneTimePurchaseOfferDetails.priceCurrencyCode

	val currencyCode2: String get() =
		priceCurrencyCode

	val formattedPrice3: String get() =
		formattedPrice

	val priceAmountMicros2: Long get() =
		amountMicros
}
