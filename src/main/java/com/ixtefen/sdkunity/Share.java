/*
 * Gives Unity static entry points for sharing through SdkFacade to Facebook, VK, TikTok and the
 * SDK's own session targets. Each method builds the content object its target needs from its
 * arguments and passes it to the facade with the current game activity. It also registers a
 * callback that sends the result to Unity through UnityMessage under a fixed name. Methods that
 * take a local image path first turn the file into JPEG bytes with getImageBytes. If that fails,
 * they send an "...Exception" message with the stored exception's text and make no share call. The
 * static lastException is the only shared state: getImageBytes writes it and its callers read it
 * right after a null return.
 */
package com.ixtefen.sdkunity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import bolts.Task;

import linkshare.LinkShareContent;
import data.ShareUrlResult;

import com.zalsabex.sdk.MediaShareParams;
import com.zalsabex.sdk.SdkFacade;
import com.zalsabex.sdk.ShareParams;
import com.zalsabex.sdk.plugin.PluginData;
import com.zalsabex.sdk.plugin.SdkPlugin;
import com.zalsabex.sdk.tiktok.TiktokVideoShareContent;
import com.zalsabex.sdk.vk.VkShareContent;
import com.ixtefen.android.share.model.ShareImageContent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;

public class Share {
    // Set by getImageBytes() when reading the image fails; its message is reported to Unity.
    private static Exception lastException;

    /**
     * Sends a Facebook game request to one invitable user; the long id is passed on in its decimal
     * string form, e.g. 1234567890 becomes "1234567890".
     */
    public static void SendGameRequestToFacebookUser(long invitable_id_long, String title, String message, String data) {
        SdkFacade.shareFacebookGameMessage(SdkUnity.getGameActivity(), String.valueOf(invitable_id_long), title, message, data, new SdkPlugin<PluginData>() {
            @Override
            public void onPluginResult(PluginData plugin_result) {
                UnityMessage.getInstance().sendToUnity("SendGameRequestToFacebookUserCallback", plugin_result);
            }
        });
    }

    public static void SendGameToSession(int mediaType, String url, String caption, String action_name, String action_link, String description, String imageFilePath, int imageQuality) {
        SdkUnity.Log("SendGameToSession");
        // The file is decoded and re-encoded as JPEG at imageQuality; a null result means reading
        // or decoding failed and lastException holds the cause.
        byte[] imageBytes = getImageBytes(imageFilePath, Bitmap.CompressFormat.JPEG, imageQuality);
        if (imageBytes == null) {
            // The failure goes out under its own Exception name, so Unity can tell it apart from a
            // facade result, and the share is not attempted.
            UnityMessage.getInstance().sendToUnity("SendGameToSessionException", lastException.getMessage());
            return;
        }

        // SdkUnity.appId is parsed with Integer.parseInt, so a non-numeric value throws
        // NumberFormatException out of this method before any share starts.
        ShareParams.Builder builder = new ShareParams.Builder(imageBytes, Integer.parseInt(SdkUnity.appId));
        // Arguments go onto builder fields as given: action_name becomes the title, action_link
        // the subtitle and description the imageUrl.
        builder.mediaType(mediaType).link(url).caption(caption).title(action_name).subtitle(action_link).imageUrl(description);
        SdkFacade.shareGasText(SdkUnity.getGameActivity(), builder.build(), new SdkPlugin<PluginData>() {
            @Override
            public void onPluginResult(PluginData plugin_result) {
                UnityMessage.getInstance().sendToUnity("SendGameToSessionCallback", plugin_result);
            }
        });
    }

    public static void SendLinkToFacebook(String link, String caption, String text, String picture, String name) {
        LinkShareContent content;
        // A null or empty name selects the four-argument constructor, so the fifth field is never
        // set to an empty string.
        if (name == null || name.length() == 0) {
            content = new LinkShareContent(link, caption, text, picture);
        } else {
            content = new LinkShareContent(link, caption, text, picture, name);
        }

        SdkFacade.shareFacebookFallback(SdkUnity.getGameActivity(), content, new SdkPlugin<PluginData>() {
            @Override
            public void onPluginResult(PluginData plugin_result) {
                UnityMessage.getInstance().sendToUnity("SendLinkToFacebookCallback", plugin_result);
            }
        });
    }

    public static void SendLinkToSession(int mediaType, String url, String caption, String action_name, String action_link, String description, String picture_url) {
        // This call uses ShareUrlCallback with a ShareUrlResult, which UnityMessage serialises
        // with Gson as a whole object instead of through the four-field PluginData map.
        SdkFacade.shareGasUrl(SdkUnity.getGameActivity(), mediaType, url, caption, action_name, action_link, description, picture_url, new SdkFacade.ShareUrlCallback() {
            @Override
            public void onPluginResult(ShareUrlResult pluginResult) {
                UnityMessage.getInstance().sendToUnity("SendLinkToSessionCallback", pluginResult);
            }
        });
    }

    public static void SendMediaToSession(int mediaType, String media_url, String text, String cover) {
        MediaShareParams.Builder builder = new MediaShareParams.Builder(mediaType, cover, Integer.parseInt(SdkUnity.appId));
        // media_url is stored as the title and text as the caption, and description is forced to
        // an empty string.
        builder.title(media_url).caption(text).description("");
        SdkFacade.shareGasPhoto(SdkUnity.getGameActivity(), builder.build(), new SdkPlugin<PluginData>() {
            @Override
            public void onPluginResult(PluginData plugin_result) {
                UnityMessage.getInstance().sendToUnity("SendMediaToSessionCallback", plugin_result);
            }
        });
    }

    public static void SendRequestInvitationToFacebook(String title, String message) {
        SdkFacade.inviteFacebookFriends(SdkUnity.getGameActivity(), title, message, new SdkPlugin<PluginData>() {
            @Override
            public void onPluginResult(PluginData plugin_result) {
                UnityMessage.getInstance().sendToUnity("SendRequestInvitationToFacebookCallback", plugin_result);
            }
        });
    }

    public static void ShareToFacebook(String link, String caption, String name, String description, String pictureFilePath, int imageQuality, String imageUrl) {
        SdkUnity.Log(String.format("@Share.ShareToFacebook(%s, %s, %s, %s, %s, %d, %s", link, caption, name, description, pictureFilePath, imageQuality, imageUrl));
        LinkShareContent content;
        // imageUrl picks the constructor the same way name does in SendLinkToFacebook; in both
        // cases the bytes read from pictureFilePath are attached afterwards.
        if (imageUrl == null || imageUrl.length() == 0) {
            content = new LinkShareContent(link, caption, name, description);
        } else {
            content = new LinkShareContent(link, caption, name, description, imageUrl);
        }

        // The content is built before the file is read, so on a read failure it is discarded and
        // Unity only gets the exception message.
        byte[] pictureBytes = getImageBytes(pictureFilePath, Bitmap.CompressFormat.JPEG, imageQuality);
        SdkUnity.Log(String.format("@Share.ShareToFacebook() imageBytes: %s", pictureBytes == null ? "null" : "" + pictureBytes.length));
        if (pictureBytes == null) {
            UnityMessage.getInstance().sendToUnity("ShareToFacebookException", lastException.getMessage());
            return;
        }

        content.imageBytes = pictureBytes;
        SdkFacade.shareToFacebook(SdkUnity.getGameActivity(), content, new SdkPlugin<PluginData>() {
            @Override
            public void onPluginResult(PluginData plugin_result) {
                UnityMessage.getInstance().sendToUnity("ShareToFacebookCallback", plugin_result);
            }
        });
    }

    public static void ShareToVKontakte(String title, String content, String image, int imageQuality) {
        VkShareContent.Builder builder = new VkShareContent.Builder().setTitle(title).setLink(content);
        // Image content is attached only for a non-empty image string; otherwise the VK share
        // carries just the title and, as its link, the content argument.
        if (image != null && image.length() > 0) {
            ShareImageContent shareImageContent = new ShareImageContent.Builder()
                    .setImage(image).build();
            builder.setImageContent(shareImageContent);
        }
        VkShareContent shareContent = builder.build();
        SdkFacade.shareToVk(SdkUnity.getGameActivity(), shareContent, new SdkPlugin<PluginData>() {
           @Override
            public void onPluginResult(PluginData plugin_result) {
                UnityMessage.getInstance().sendToUnity("ShareToVkCallback", plugin_result);
            }
        });
    }

    /**
     * Returns once the background task is scheduled; anything thrown inside the lambda is held in
     * the returned Task, which is not kept, so it never reaches Unity.
     */
    public static void ShareVideoToTikTok(String filePath) {
        // Building and sharing run through Task.callInBackground instead of directly on the calling thread.
        // The lambda returns null because it produces no value.
        Task.callInBackground(() -> {
            TiktokVideoShareContent.Builder builder = new TiktokVideoShareContent.Builder();
            builder.setFilePath(filePath);
            SdkFacade.shareToTikTok(SdkUnity.getGameActivity(), builder.build(), new SdkPlugin<PluginData>() {
                @Override
                public void onPluginResult(PluginData plugin_result) {
                    UnityMessage.getInstance().sendToUnity("ShareVideoToTikTokCallback", plugin_result);
                }
            });

            return null;
        });
    }

    /**
     * Reads the file, decodes it to a Bitmap and recompresses it with format cf at quality (0 to
     * 100 for Bitmap.compress). Every exception is caught, logged and stored in lastException, and
     * null is returned. That includes the NullPointerException from a null Bitmap when the file is
     * not a decodable image. Callers rely on that pairing of null and lastException.
     */
    private static byte[] getImageBytes(String imageFilePath, Bitmap.CompressFormat cf, int quality) {
        try {
            FileInputStream fileStream = new FileInputStream(new File(imageFilePath));
            Bitmap bitmap = BitmapFactory.decodeStream(fileStream);
            // The input stream is closed right after decoding, because compression works only on
            // the decoded Bitmap.
            fileStream.close();
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            bitmap.compress(cf, quality, outStream);
            return outStream.toByteArray();
        } catch (Exception e) {
            SdkUnity.LogError("Exception in GetImageBytes(): " + e.getMessage());
            lastException = e;
        }
        return null;
    }
}
