package app.metadata.property;

import android.os.Bundle;


import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import util.Preconditions;

/**
 * A simple {@link BundleProperty} implementation.
 */
public abstract class AbstractBundleProperty implements BundleProperty {
    private final String fieldName;
    private final Set fieldNames;
    private final Set optionalFieldNames;
    private final int typeCode;

    /**
     * Creates a bundle property for a single field of the bundle.
     *
     * @param fieldName the single field used by this property.
     * @param typeCode the type code for this property.
     */
    protected AbstractBundleProperty(String fieldName, int typeCode) {
        // fieldName doubles as the only required field, and there are no optional fields.
        this.fieldName = Preconditions.checkNotNull(fieldName, "fieldName");
        this.fieldNames = Collections.singleton(fieldName);
        this.optionalFieldNames = Collections.EMPTY_SET;
        this.typeCode = typeCode;
    }

    /**
     * Reads the value for this property from a bundle.
     *
     * @param bundle the bundle to read this property from. MUST NOT be {@code null}.
     * @return the property value read from the bundle or {@code null}.
     */
    @Override
    public final Object readFrom(Bundle bundle) {
        Preconditions.checkNotNull(bundle, "bundle");
        // readValue is called only when fieldName maps to a non-null value. An absent key or a
        // null value yields null.
        return bundle.get(fieldName) != null ? readValue(bundle) : null;
    }

    /**
     * Gets the name of this property.
     *
     * @return the name of this property.
     */
    @Override
    public final String getName() {
        return fieldName;
    }

    @Override
    public String toString() {
        return fieldName;
    }

    /**
     * Reads the value from a bundle.
     *
     * @param bundle the bundle to read this property from.
     * @return the property value read from the bundle or {@code null}.
     */
    protected abstract Object readValue(Bundle bundle);

    protected AbstractBundleProperty(
            String fieldName, Collection requiredFieldNames, Collection optionalFieldNames, int typeCode) {
        this.fieldName = Preconditions.checkNotNull(fieldName, "fieldName");
        // Copies into new sets, so later changes to the caller's collections have no effect and
        // duplicates collapse. fieldName need not be among them, since readFrom checks only
        // fieldName.
        this.fieldNames = Collections.unmodifiableSet(new HashSet(requiredFieldNames));
        this.optionalFieldNames = Collections.unmodifiableSet(new HashSet(optionalFieldNames));
        this.typeCode = typeCode;
    }
}
