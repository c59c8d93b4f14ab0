// Stand-in for the DataDome bot-protection SDK (not served by the registry): only the members the program calls.
package co.datadome.sdk;

/** Told when a request was answered with a DataDome challenge. */
public interface DataDomeSDKListener {
    void onChallenge(String url);
}
