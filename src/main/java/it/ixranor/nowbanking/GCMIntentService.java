package it.ixranor.nowbanking;

public class GCMIntentService extends com.ralsalor.androidgap.push.GCMIntentService {
}
