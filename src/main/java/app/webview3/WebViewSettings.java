/*
 * Maps web view settings from JSON with Gson, binding each field to the key of the same name;
 * because the class has an implicit no-argument constructor, the field initializers supply the
 * defaults for absent keys.
 */
package app.webview3;

  public final class WebViewSettings
  {
    /**
     * This field has no initializer, so it stays null unless the JSON provides the name.
     */
    @com.google.gson.annotations.SerializedName("UnitySendMessageGameObjectName")
    public String UnitySendMessageGameObjectName;

    /**
     * Scaling, DeferredDisplay, ExtraLog and both calendar flags default to false; every other
     * boolean defaults to true.
     */
    @com.google.gson.annotations.SerializedName("Scaling")
    public boolean Scaling = false;

    @com.google.gson.annotations.SerializedName("UseCookie")
    public boolean UseCookie = true;

    @com.google.gson.annotations.SerializedName("DeferredDisplay")
    public boolean DeferredDisplay = false;

    @com.google.gson.annotations.SerializedName("ExtraLog")
    public boolean ExtraLog = false;

    @com.google.gson.annotations.SerializedName("AutoPlayMedia")
    public boolean AutoPlayMedia = true;

    @com.google.gson.annotations.SerializedName("HardwareAcceleration")
    public boolean HardwareAcceleration = true;

    @com.google.gson.annotations.SerializedName("AllowAudioCapture")
    public boolean AllowAudioCapture = true;

    @com.google.gson.annotations.SerializedName("AllowVideoCapture")
    public boolean AllowVideoCapture = true;

    @com.google.gson.annotations.SerializedName("AllowReadSystemCalendar")
    public boolean AllowReadSystemCalendar = false;

    @com.google.gson.annotations.SerializedName("AllowWriteSystemCalendar")
    public boolean AllowWriteSystemCalendar = false;
  }
