package app.metadata.property;

/**
 * A {@link BundleProperty} backed by a single field.
 */
public abstract class ScalarBundleProperty extends AbstractBundleProperty {
    /**
     * @see AbstractBundleProperty#AbstractBundleProperty(String, int)
     */
    protected ScalarBundleProperty(String fieldName, int typeCode) {
        // The single field is both the property name and its only required field.
        super(fieldName, typeCode);
    }
}
