package fbshare;

/** What is shared to Facebook. */
public class FacebookShareContent {
}
