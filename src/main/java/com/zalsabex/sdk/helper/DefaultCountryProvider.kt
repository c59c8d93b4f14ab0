/*
 * Reads the JVM default locale on each call, so a change of device language shows on the next
 * call. The country is "" when the locale has none.
 */
package com.zalsabex.sdk.helper

import java.util.Locale

/** The device's locale and country, as the SDK sends them. */
object DefaultCountryProvider {
    @JvmStatic
    fun getLocale(): Locale = Locale.getDefault()

    @JvmStatic
    fun getCountry(): String = getLocale().country

    /** The locale as a language tag, e.g. "en-US". */
    @JvmStatic
    fun localeCode(locale: Locale): String = locale.toLanguageTag()
}
