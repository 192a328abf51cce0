/*
 * Subclass of the framework's foreground service that adds no behaviour of its own.
 */
package it.ixranor.nowbanking;

import com.worklight.androidgap.WLForegroundService;

public class ForegroundService extends WLForegroundService {
}
