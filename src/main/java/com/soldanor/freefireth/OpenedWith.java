/*
 * A plain field holder; Params stays null unless the caller fills it.
 */
package com.soldanor.freefireth;

import java.util.Map;

/** getOpenedWith's JSON: how the app was opened (launch extras, notification type, URL). */
class OpenedWith {
    public Map<String, String> Params;
    public int NotifyType;
    public String Url;
}
