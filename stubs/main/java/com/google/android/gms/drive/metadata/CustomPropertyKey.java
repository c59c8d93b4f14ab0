package com.google.android.gms.drive.metadata;

/**
 * Stand-in for Play services Drive's CustomPropertyKey (play-services-drive is not served): the key of a
 * custom file property and its visibility, as CustomPropertyKeyCreator builds it.
 */
public class CustomPropertyKey {
    private final String key;
    private final int visibility;

    /**
     * Checks neither key nor visibility; Drive's constructor rejects bad ones.
     */
    public CustomPropertyKey(String key, int visibility) {
        this.key = key;
        this.visibility = visibility;
    }

    public String getKey() {
        return key;
    }

    public int getVisibility() {
        return visibility;
    }
}
