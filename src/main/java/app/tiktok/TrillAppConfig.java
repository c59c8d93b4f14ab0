package app.tiktok;

import android.content.Context;

import com.bytedance.sdk.open.tiktok.base.b_2;

/**
 * Same shape as MusicallyAppConfig: e() returns 1, and d() and g() hold this variant's constants.
 */
public class TrillAppConfig extends b_2 {
  public TrillAppConfig(Context applicationContext) {
    super(applicationContext);
  }

  @Override
  public String d() {
    return "com.ss.android.ugc.trill";
  }

  @Override
  protected int e() {
    return 1;
  }

  @Override
  public String g() {
    return "aea615ab910015038f73c47e45d21466";
  }
}
