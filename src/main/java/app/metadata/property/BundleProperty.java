package app.metadata.property;

import android.os.Bundle;

/**
 * A named property whose value is read from a {@link Bundle}.
 */
public interface BundleProperty {
    /**
     * Reads this property from a bundle.
     *
     * @param bundle the bundle to read this property from.
     * @return the property value read from the bundle or {@code null}.
     */
    Object readFrom(Bundle bundle);

    /**
     * Gets the name of this property.
     *
     * @return the name of this property.
     */
    String getName();
}
