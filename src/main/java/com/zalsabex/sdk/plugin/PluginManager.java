/*
 * Keeps a map from plugin id to the plugin that handles it, filled by the constructor and open to
 * register. invoke looks up the id, runs the plugin with the caller's activity and data, and
 * passes each result back after tagging a PluginData with the id it was invoked under.
 * AppSharePlugin, used for the gas.* ids and most facebook.* ids, builds a SEND intent with
 * shareIntent and starts it in the first of its packages that is installed.
 */
package com.zalsabex.sdk.plugin;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.ixtefen.pay.android.PaymentResultType;
import com.zalsabex.sdk.ShareParams;
import com.zalsabex.sdk.helper.AppHelper;
import com.zalsabex.sdk.plugin.impl.fb.FacebookInvitePlugin;
import com.zalsabex.sdk.tiktok.TiktokVideoShareContent;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import fbmessage.FacebookGameMessage;
import linkshare.LinkShareContent;

/**
 * Runs the share plugins by id. Each hands its content on to its platform's app; the SDK's own app shares for
 * the gas.* ids. The answer is a PluginData.
 */
public final class PluginManager {
    /**
     * Implementations report through the callback; PluginManager's invoke tags and forwards what
     * they report.
     */
    public interface Plugin {
        void invoke(Activity activity, Object data, SdkPlugin<Object> callback);
    }

    /**
     * Built when the class loads, so the default ids are registered before any caller can register
     * or invoke.
     */
    private static final PluginManager INSTANCE = new PluginManager();
    /**
     * A concurrent map, so registering and invoking from different threads need no further
     * locking.
     */
    private final Map<String, Plugin> plugins = new ConcurrentHashMap<>();

    private PluginManager() {
        // Packages are tried in this order, so the first one installed takes the share.
        Plugin gas = new AppSharePlugin("com.ixtefen.gas", "com.ixtefen.gaslite");
        register("gas.share.photo", gas);
        register("gas.share.text", gas);
        register("gas.share.url", gas);
        // One instance serves three ids; the source that invoke sets tells which id ran.
        Plugin facebook = new AppSharePlugin(FacebookInvitePlugin.PACKAGES);
        register("facebook.share", facebook);
        register("facebook.share.fallback", facebook);
        register("facebook.game.message", facebook);
        register("facebook.invite", new FacebookInvitePlugin());
        register("vk.share", new com.zalsabex.sdk.vk.VkSharePlugin());
    }

    public static PluginManager getInstance() {
        return INSTANCE;
    }

    public void register(String id, Plugin plugin) {
        // A second register for the same id replaces the earlier plugin.
        plugins.put(id, plugin);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void invoke(Activity activity, String id, Object data, SdkPlugin callback) {
        Plugin plugin = plugins.get(id);
        if (plugin == null) {
            // An unknown id answers at once, with the id in the message, and no plugin is called.
            callback.onPluginResult(new PluginData(PaymentResultType.UNSUPPORTED_API.getCode(), "no plugin " + id));
        } else {
            plugin.invoke(activity, data, result -> {
                // Only a PluginData gets the id; any other result passes through unchanged.
                // Invoking gas.share.text, for example, yields source "gas.share.text", even
                // though the same object serves the photo and url ids.
                if (result instanceof PluginData) ((PluginData) result).source = id;
                callback.onPluginResult(result);
            });
        }
    }

    /** Sends the content, as an app takes a share, to the first of its packages that is installed. */
    public static class AppSharePlugin implements Plugin {
        private final String[] packages;

        public AppSharePlugin(String... packages) {
            this.packages = packages;
        }

        @Override
        public void invoke(Activity activity, Object data, SdkPlugin<Object> callback) {
            for (String packageName : packages) {
                // Stops at the first installed package whatever happens with it, so a later
                // package is not tried after a failure.
                if (!AppHelper.isPackageInstalled(packageName, activity)) continue;
                try {
                    activity.startActivity(shareIntent(activity, data).setPackage(packageName));
                    // Success means the activity started, not that the user shared anything.
                    callback.onPluginResult(new PluginData(PaymentResultType.SUCCESS.getCode(), packageName));
                } catch (ActivityNotFoundException e) {
                    callback.onPluginResult(new PluginData(PaymentResultType.CANNOT_START_ACTIVITY.getCode(), packageName));
                } catch (IOException e) {
                    // The IOException comes from writing the picture or video into the cache, and
                    // its message becomes the result's message.
                    callback.onPluginResult(new PluginData(PaymentResultType.ERROR_IN_PARAMS.getCode(), e.getMessage()));
                }
                return;
            }
            // Also the answer when packages is empty.
            callback.onPluginResult(new PluginData(PaymentResultType.UNSUPPORTED_API.getCode(), "app not installed"));
        }

        /**
         * The content as a SEND intent: its picture or video as a file the app may read (a content URI of the app's
         * FileProvider in EXTRA_STREAM, with its MIME type), its link or text as EXTRA_TEXT, its title as EXTRA_SUBJECT.
         */
        static Intent shareIntent(Context context, Object data) throws IOException {
            String text = null, subject = null;
            byte[] picture = null;
            File video = null;
            if (data instanceof LinkShareContent) {
                LinkShareContent link = (LinkShareContent) data;
                text = link.link;
                subject = link.name;
                picture = link.imageBytes;
            } else if (data instanceof ShareParams) {
                ShareParams params = (ShareParams) data;
                // A link takes precedence over the caption as the text.
                text = params.getLink() != null ? params.getLink() : params.getCaption();
                subject = params.getTitle();
                picture = params.getImageData();
            } else if (data instanceof FacebookGameMessage) {
                text = ((FacebookGameMessage) data).deepLink;
                subject = ((FacebookGameMessage) data).caption;
            } else if (data instanceof FacebookInvitePlugin.FacebookInviteContent) {
                text = ((FacebookInvitePlugin.FacebookInviteContent) data).inviteMessage;
                subject = ((FacebookInvitePlugin.FacebookInviteContent) data).inviteTitle;
            } else if (data instanceof TiktokVideoShareContent) {
                // Only the video's file path is used; this content gets no text or subject.
                video = new File(((TiktokVideoShareContent) data).filePath);
            }
            // text/plain remains the type only when no file goes with the intent.
            Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain");
            if (!TextUtils.isEmpty(text)) intent.putExtra(Intent.EXTRA_TEXT, text);
            if (!TextUtils.isEmpty(subject)) intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            // An unrecognised data type reaches here with no text, subject or file and goes out as
            // a bare text/plain intent.
            if (picture == null && video == null) return intent;
            MimeTypeMap types = MimeTypeMap.getSingleton();
            // The picture's type is guessed from its leading bytes and the video's from its file
            // name's extension; PNG bytes, for example, give image/png and the file name
            // picture.png.
            String type = picture != null ? URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(picture))
                    : types.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(video.getName()));
            // Each share overwrites the file of the same name under cache/share, so an earlier
            // share's copy is replaced.
            File shared = new File(context.getCacheDir(), "share/" + (video != null ? video.getName() : "picture." + types.getExtensionFromMimeType(type)));
            shared.getParentFile().mkdirs();
            if (video != null) Files.copy(video.toPath(), shared.toPath(), StandardCopyOption.REPLACE_EXISTING);
            else Files.write(shared.toPath(), picture);
            // The authority must match a FileProvider that the app declares with a path covering
            // the cache's share directory, or getUriForFile fails. The read grant lets the
            // receiving app open the URI.
            return intent.setType(type).putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", shared))
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
    }
}
