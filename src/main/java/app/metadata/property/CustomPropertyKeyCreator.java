/*
 * Rebuilds a CustomPropertyKey from a parcel. It reads field headers until the object's end, takes
 * field 2 as the key string and field 3 as the visibility int, and skips any other field.
 */
package app.metadata.property;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.drive.metadata.CustomPropertyKey;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class CustomPropertyKeyCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        String key = null;
        int visibility = 0;
        // A field that never appears leaves key null or visibility 0.
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            int fieldId = SafeParcelReader.getFieldId(header);
            if (fieldId == 2) {
                key = SafeParcelReader.createString(parcel, header);
            } else if (fieldId != 3) {
                SafeParcelReader.skipUnknownField(parcel, header);
            } else {
                visibility = SafeParcelReader.readInt(parcel, header);
            }
        }
        // Checks that reading stopped exactly at the object's end offset.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new CustomPropertyKey(key, visibility);
    }

    @Override
    public final Object[] newArray(int size) {
        return new CustomPropertyKey[size];
    }
}
