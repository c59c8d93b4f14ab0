/*
 * Copies the open id, media tag and open id source from a launch Bundle into inherited PluginArgs
 * fields and keeps the Bundle; a null Bundle sets nothing.
 */
package com.zalsabex.sdk;

import android.os.Bundle;

import data.PluginArgs;

class GameLaunchParams extends PluginArgs {

    final Bundle launchBundle;

    GameLaunchParams(Bundle bundle) {
        launchBundle = bundle;
        if(launchBundle != null) {
            this.openId = bundle.getString("com.ixtefen.msdk.game_launch_open_id");
            this.mediaTag = bundle.getString("com.ixtefen.msdk.game_launch_media_tag");
            this.openIdSource = bundle.getString("com.ixtefen.msdk.game_launch_open_id_source");
        }
    }
}
