/*
 * Checks two metadata readers. One is a scalar bundle property that reads its value from a Bundle
 * through readValue. The other is the creator that rebuilds a CustomPropertyKey from a SafeParcel.
 * The parcel is written with fields in reverse order plus one field the creator does not read, so
 * fields must be found by id and the rest skipped.
 */
package app.metadata.property;

import android.os.Bundle;
import android.os.Parcel;

import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.drive.metadata.CustomPropertyKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class BundlePropertyTest {
    @Test
    public void propertyIsReadOnlyWhenItsFieldIsSet() {
        // The anonymous subclass supplies only readValue, which returns the bundle's string under
        // title.
        BundleProperty title = new ScalarBundleProperty("title", 0) {
            @Override
            protected Object readValue(Bundle bundle) {
                return bundle.getString("title");
            }
        };
        Bundle bundle = new Bundle();
        bundle.putString("title", "Save 1");
        assertEquals("Save 1", title.readFrom(bundle));
        // Storing null keeps the key in the bundle with no value, and readFrom then gives null.
        bundle.putString("title", null);
        assertNull(title.readFrom(bundle));
    }

    @Test
    public void customPropertyKeyIsReadFromItsParcelSkippingOtherFields() {
        Parcel parcel = Parcel.obtain();
        int header = SafeParcelWriter.beginObjectHeader(parcel);
        // Field 7 is not one the creator reads and comes first, so it must be skipped. Field 3
        // then carries visibility 1 and field 2 the key, the reverse of their id order.
        SafeParcelWriter.writeLong(parcel, 7, 99L);
        SafeParcelWriter.writeInt(parcel, 3, 1);
        SafeParcelWriter.writeString(parcel, 2, "slot", false);
        // Writes the object's length into the header so the reader knows where it ends; the
        // position is rewound to 0 before reading.
        SafeParcelWriter.finishObjectHeader(parcel, header);
        parcel.setDataPosition(0);
        CustomPropertyKey key = (CustomPropertyKey) new CustomPropertyKeyCreator().createFromParcel(parcel);
        assertEquals("slot", key.getKey());
        assertEquals(1, key.getVisibility());
    }
}
