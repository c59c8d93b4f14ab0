/*
 * A plain mutable holder of a link share's type, status and message.
 */
package data;

/** Result of a link share. */
public class ShareUrlResult {
    public int type;
    public int status;
    public String message;
}
