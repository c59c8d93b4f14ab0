/*
 * Holds a Facebook game message's text, image URL and deep link, filled through a builder whose
 * setters chain.
 */
package fbmessage;

/** A game message shared to Facebook. */
public class FacebookGameMessage {
    public String caption;
    public String subtitle;
    public String imageUrl;
    public String deepLink;

    public static class Builder {
        private final FacebookGameMessage message = new FacebookGameMessage();

        public Builder caption(String caption) {
            message.caption = caption;
            return this;
        }

        public Builder subtitle(String subtitle) {
            message.subtitle = subtitle;
            return this;
        }

        public Builder imageUrl(String imageUrl) {
            message.imageUrl = imageUrl;
            return this;
        }

        public Builder deepLink(String deepLink) {
            message.deepLink = deepLink;
            return this;
        }

        /**
         * Returns the one message this builder fills, not a copy, so setters called after build
         * change the returned message too.
         */
        public FacebookGameMessage build() {
            return message;
        }
    }
}
