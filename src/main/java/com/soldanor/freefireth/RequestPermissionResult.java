/*
 * A plain field holder for one permission request's reply.
 */
package com.soldanor.freefireth;

import java.util.HashMap;
import java.util.Map;

/** The onRequestPermissionsResult JSON: the request code and each permission's grant result. */
class RequestPermissionResult {
    public int RequestCode;
    /**
     * Starts empty; it maps each permission name to its grant result, e.g. 0 for granted and -1
     * for denied.
     */
    public Map<String, Integer> Results = new HashMap<>();
}
