/*
 * Subclass of the framework's push intent service, inheriting all behaviour unchanged.
 */
package it.ixranor.nowbanking;

public class GCMIntentService extends com.worklight.androidgap.push.GCMIntentService {
}
