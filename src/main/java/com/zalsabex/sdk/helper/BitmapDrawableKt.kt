/*
 * Wraps a bitmap in a rounded drawable built with the app context's resources, either clipped to a
 * circle or with corners of the given pixel radius.
 */
package com.zalsabex.sdk.helper

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import com.zalsabex.sdk.SdkFacade
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory

fun Bitmap.toCircularDrawable(): Drawable {
    return RoundedBitmapDrawableFactory.create(SdkFacade.getAppContext().resources, this).apply {
        setCircular(true)
    }
}

fun Bitmap.toRoundedDrawable(px: Float): Drawable {
    return RoundedBitmapDrawableFactory.create(SdkFacade.getAppContext().resources, this).apply {
        setCornerRadius(px)
    }
}
