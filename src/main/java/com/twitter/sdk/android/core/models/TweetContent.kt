/*
 * Describes the JSON body of a post for Gson, where the SerializedName keys fix the field names
 * and media may be null when nothing was uploaded.
 */
package com.twitter.sdk.android.core.models

import com.google.gson.annotations.SerializedName

/** A tweet to post: its text and the uploaded media it carries. */
class TweetContent(@SerializedName("text") val text: String, @SerializedName("media") val media: Media?) {
    class Media(@SerializedName("media_ids") val mediaIds: List<String>)
}
