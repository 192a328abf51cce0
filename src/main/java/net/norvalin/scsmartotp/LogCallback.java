package net.norvalin.scsmartotp;

import androidx.annotation.Keep;

/**
 * Levels are spaced by 10, so a caller can filter by threshold, for example level >= WARNING.
 */
@Keep
public interface LogCallback {
    /**For normal info**/
    public final static int INFO = 10;
    /**Level for warning**/
    public final static int WARNING = 20;
    /**Level for errors**/
    public final static int ERROR = 30;

    /**
     * Called to send a log string
     * @param level int values of INFO, WARNING or ERROR
     * @param TAG the tag of the log
     * @param log the log string
     */
    public void sendLog(int level, String TAG, String log);
}
