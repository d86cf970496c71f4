package com.garledor.gap;

/** The notification pop-up in dialog style (see the manifest's theme). */
public class NotificationActivityStandard extends NotificationActivity {
}
