/*
 * Offers deriveKey from AesKeyBase without either cipher's encrypt or decrypt methods.
 */
package com.zalsabex.sdk.helper

import android.annotation.SuppressLint

@SuppressLint("GetInstance")
object DefaultAesKeys : AesKeyBase()
