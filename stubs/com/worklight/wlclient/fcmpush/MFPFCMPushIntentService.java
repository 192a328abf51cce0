// Stand-in for the mobile platform's push intent service: the app reads only its class name (as a log tag).
package com.worklight.wlclient.fcmpush;

public class MFPFCMPushIntentService {
}
