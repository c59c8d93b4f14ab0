/*
 * Receives the outcomes of the two age-signal calls, tagged with the caller's handle: success
 * carries an empty errorCode, and every failure carries a code name with -1 in each numeric slot.
 */
package com.ixtefen.opsysext.userage;

import com.ixtefen.opsysext.IOpSysExtCallback;

public interface IUserAgeMgrCallback extends IOpSysExtCallback {
     void onAgeSignalsResult(
             long handle,
             String userStatus,
             int ageLower,
             int ageUpper,
             int ageRange,
             int mostRecentApprovalDate,
             long installId,
             String errorCode,
             String errorMessage);

     void onAgeSignalsAccessResult(
             long handle,
             int isAccessGranted,
             String errorCode,
             String errorMessage);
}
