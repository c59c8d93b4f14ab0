package app.tiktok;

import android.content.Context;

import com.bytedance.sdk.open.tiktok.base.AppCheckBase;

/**
 * Each override returns a fixed constant. Only getPackageName() and getSignature() differ from TrillAppConfig.
 */
public class MusicallyAppConfig extends AppCheckBase {
  public MusicallyAppConfig(Context applicationContext) {
    super(applicationContext);
  }

  @Override
  public String getPackageName() {
    return "com.zhiliaoapp.musically";
  }

  @Override
  protected int getSupportApiVersion() {
    return 1;
  }

  @Override
  public String getSignature() {
    return "194326e82c84a639a52e5c023116f12a";
  }
}
