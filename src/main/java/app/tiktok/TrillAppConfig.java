package app.tiktok;

import android.content.Context;

import com.bytedance.sdk.open.tiktok.base.AppCheckBase;

/**
 * Same shape as MusicallyAppConfig: getSupportApiVersion() returns 1, and getPackageName() and getSignature() hold this variant's constants.
 */
public class TrillAppConfig extends AppCheckBase {
  public TrillAppConfig(Context applicationContext) {
    super(applicationContext);
  }

  @Override
  public String getPackageName() {
    return "com.ss.android.ugc.trill";
  }

  @Override
  protected int getSupportApiVersion() {
    return 1;
  }

  @Override
  public String getSignature() {
    return "aea615ab910015038f73c47e45d21466";
  }
}
