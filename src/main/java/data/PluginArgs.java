/*
 * A plain mutable holder of the identity fields passed with a launch.
 */
package data;

/** Identity a game launch carries to the SDK. */
public class PluginArgs {
    public String openId;
    public String mediaTag;
    public String openIdSource;
}
