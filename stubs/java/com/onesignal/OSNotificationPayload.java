// Stand-in for the OneSignal 3.x push service SDK: the content of a received push.
package com.onesignal;

import org.json.JSONObject;

public class OSNotificationPayload
{
    public String     body;
    public JSONObject additionalData;
}
