package app.tiktok;

import android.content.Context;

import com.bytedance.sdk.open.tiktok.base.b_2;

/**
 * Each override returns a fixed constant. Only d() and g() differ from TrillAppConfig.
 */
public class MusicallyAppConfig extends b_2 {
  public MusicallyAppConfig(Context applicationContext) {
    super(applicationContext);
  }

  @Override
  public String d() {
    return "com.zhiliaoapp.musically";
  }

  @Override
  protected int e() {
    return 1;
  }

  @Override
  public String g() {
    return "194326e82c84a639a52e5c023116f12a";
  }
}
