package app.metadata.property;

import java.util.Collection;

/**
 * A {@link BundleProperty} built on a set of required and optional field names.
 */
public abstract class CollectionBundleProperty extends AbstractBundleProperty {
    /**
     * @see AbstractBundleProperty#AbstractBundleProperty(String, Collection, Collection, int)
     */
    protected CollectionBundleProperty(
            String fieldName, Collection requiredFieldNames, Collection optionalFieldNames, int typeCode) {
        // Required and optional names are copied into sets, but readFrom still checks only
        // fieldName.
        super(fieldName, requiredFieldNames, optionalFieldNames, typeCode);
    }
}
