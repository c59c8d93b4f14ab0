package media

import com.google.gson.annotations.SerializedName

/** Starts a chunked media upload: the file's type, size and what it is for (e.g. "tweet_video"). */
class InitMediaRequest(
    @SerializedName("media_type") val mediaType: String,
    @SerializedName("total_bytes") val totalBytes: Long,
    @SerializedName("media_category") val mediaCategory: String
)
