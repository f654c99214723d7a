// Stand-in for the OneSignal 3.x push service SDK: a received push.
package com.onesignal;

public class OSNotification
{
    public OSNotificationPayload payload;
}
