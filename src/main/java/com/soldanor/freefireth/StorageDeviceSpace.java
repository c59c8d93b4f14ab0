/*
 * A plain field holder of two byte counts.
 */
package com.soldanor.freefireth;

/** Free and total bytes of a storage device, as JSON for the game. */
class StorageDeviceSpace {
    public long Free;
    public long Total;
}
