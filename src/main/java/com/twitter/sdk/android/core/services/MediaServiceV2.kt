package com.twitter.sdk.android.core.services

import media.InitMediaRequest

import retrofit2.Call

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

import okhttp3.RequestBody

import com.twitter.sdk.android.core.models.TweetContent

interface MediaServiceV2{

	/**
	 * mediaId goes into the URL path, not the body. The call's response is left untyped as Any.
	 */
	@POST("/2/media/upload/{id}/finalize")
	fun finalizeMedia(@Path("id") mediaId: String): Call<Any>

	/**
	 * Both values are sent as query parameters, e.g. ?command=...&media_id=....
	 */
	@GET("/2/media/upload")
	fun checkMediaStatus(
		@Query("command") command: String,
		@Query("media_id") mediaId: String
	): Call<Any>

	/**
	 * Uploads a chunk of media data
	 * @param mediaId ID retrieved from initMedia call
	 * @param media Media data
	 * @param segmentIndex Index of the media file chunk
	 */
	@Multipart
	@POST("/2/media/upload/{id}/append")
	fun appendMedia(
		@Path("id") mediaId: String,
		@Part("media") media: RequestBody,
		@Part("segment_index") segmentIndex: RequestBody
	): Call<Unit>

	/**
	 * Posts a tweet
	 */
	@POST("/2/tweets")
	fun postTweet(@Body tweetContent: TweetContent): Call<Any>

	/**
	 * Initialises the media upload
	 */
	@POST("/2/media/upload/initialize")
	fun initMedia(@Body request: InitMediaRequest): Call<Any>
}
