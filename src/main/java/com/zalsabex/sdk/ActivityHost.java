/*
 * Lets SDK code start activities for results and reach the hosting Activity.
 */
package com.zalsabex.sdk;

import android.app.Activity;
import android.content.Intent;

public interface ActivityHost {
    void startActivityForResult(Intent intent, int requestCode);

    Activity getContext();
}
