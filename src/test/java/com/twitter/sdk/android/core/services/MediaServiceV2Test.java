/*
 * Tests a chunked media upload followed by a tweet that carries it, against a local API server
 * started in the test. The client gets a media id from init, sends the clip as two 16-byte-bounded
 * segments in reverse order, then finalizes it. The test checks that the server rebuilt the exact
 * bytes, that the status check reports success, and that the tweet text comes back.
 */
package com.twitter.sdk.android.core.services;

import com.twitter.sdk.android.core.TwitterApiClient;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.models.TweetContent;

import org.junit.Test;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import media.InitMediaRequest;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.Response;
import start.TwitterApiServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** S17: a chunked media upload through the Twitter API client, then a tweet carrying it. */
public class MediaServiceV2Test {

    /**
     * Runs the call synchronously, fails the test with the response text if it was not successful,
     * and returns the "data" entry of the JSON body read as a map.
     */
    private static Map<?, ?> data(Call<Object> call) throws IOException {
        Response<Object> response = call.execute();
        assertTrue(response.toString(), response.isSuccessful());
        return (Map<?, ?>) ((Map<?, ?>) response.body()).get("data");
    }

    @Test
    public void mediaIsUploadedInChunksAndTweeted() throws IOException {
        TwitterApiServer server = TwitterApiServer.start();
        MediaServiceV2 service = new TwitterApiClient(new TwitterSession(new TwitterAuthToken("user-token", "user-secret")))
                .getService(MediaServiceV2.class);
        byte[] clip = "a short clip of ten+ bytes".getBytes(StandardCharsets.UTF_8);
        // The clip is 26 UTF-8 bytes, so segment 0 covers bytes 0 to 15 and segment 1 covers bytes
        // 16 to 25.
        String id = (String) data(service.initMedia(new InitMediaRequest("video/mp4", clip.length, "tweet_video"))).get("id");

        // the second segment first: the segment index, not the order of arrival, places each chunk
        for (int segment : new int[] { 1, 0 }) {
            // Math.min caps the last chunk at the clip end: segment 1 gives copyOfRange(clip, 16,
            // 26), which is 10 bytes and not 16.
            byte[] chunk = Arrays.copyOfRange(clip, segment * 16, Math.min(clip.length, segment * 16 + 16));
            assertTrue(service.appendMedia(id, RequestBody.create(chunk, MediaType.get("application/octet-stream")),
                    RequestBody.create(String.valueOf(segment), (MediaType) null)).execute().isSuccessful());
        }
        // The size is compared as a double because the decoded JSON number is expected to be a
        // Double, so 26 must read as 26.0.
        assertEquals((double) clip.length, data(service.finalizeMedia(id)).get("size"));
        // Byte equality proves that segment 1, sent first, was still placed after segment 0.
        assertArrayEquals(clip, server.media.get(id));
        assertEquals("succeeded", ((Map<?, ?>) data(service.checkMediaStatus("STATUS", id)).get("processing_info")).get("state"));

        Map<?, ?> tweet = data(service.postTweet(new TweetContent("Ranked win", new TweetContent.Media(List.of(id)))));
        assertEquals("Ranked win", tweet.get("text"));
    }
}
