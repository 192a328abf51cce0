/*
 * Robolectric tests of the push services and of MFPFCMMessage. The first test checks that the
 * manifest routes the instance-ID event to PushInstanceIDListenerService. It also checks that the
 * service's log line says whether a token exists, and that two other services can be created and
 * destroyed. The other tests check that a message keeps its fields through JSON and a Parcel, and
 * that it keeps defaults for missing keys.
 */
package com.renvovia.plugins.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Parcel;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.worklight.wlclient.fcmpush.utils.MFPFCMMessage;

import it.ixranor.nowbanking.ForegroundService;
import it.ixranor.nowbanking.GCMIntentService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/** The push services from the manifest, and the push message. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private static String lastLog(String tag) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
        // Null when nothing has been logged under the tag.
        return logs.isEmpty() ? null : logs.get(logs.size() - 1).msg;
    }

    @Test
    public void tokenRefreshLogsWhetherATokenArrived() {
        Intent event = new Intent(FirebaseInstanceIdService.ACTION_INSTANCE_ID_EVENT)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setPackage limits the lookup to this app's own declared services.
        ResolveInfo declared = RuntimeEnvironment.getApplication().getPackageManager().resolveService(event, 0);
        assertEquals(PushInstanceIDListenerService.class.getName(), declared.serviceInfo.name);

        Robolectric.buildService(PushInstanceIDListenerService.class, event).create().startCommand(0, 1);
        // With no token the log reads null; once a token is set it reads received, not the token
        // itself.
        assertEquals("Refreshed token: null", lastLog(PushInstanceIDListenerService.LOG_TAG));
        FirebaseInstanceId.getInstance().setToken("device-token");
        // A fresh service instance with a different start id, after the token has been set.
        Robolectric.buildService(PushInstanceIDListenerService.class, event).create().startCommand(0, 2);
        assertEquals("Refreshed token: received", lastLog(PushInstanceIDListenerService.LOG_TAG));

        // Only checks that both services go through create and destroy without throwing.
        Robolectric.buildService(GCMIntentService.class).create().destroy();
        Robolectric.buildService(ForegroundService.class).create().destroy();
    }

    @Test
    public void messageSurvivesJsonAndParcel() throws Exception {
        // payload is a JSON object held as a string inside the body, and getPayload returns it
        // parsed, so getInt reads 7.
        JSONObject body = new JSONObject("{\"alert\":\"Bonifico eseguito\",\"badge\":3,\"sound\":\"ding\","
                + "\"payload\":\"{\\\"id\\\":7}\",\"priority\":1,\"visibility\":0,\"redact\":\"x\",\"category\":\"msg\","
                + "\"bridge\":false,\"key\":\"k\",\"callbackId\":5,\"notificationId\":9}");
        MFPFCMMessage message = new MFPFCMMessage(body);
        assertEquals("Bonifico eseguito", message.getAlert());
        assertEquals(3, message.getBadge());
        assertEquals(7, message.getPayload().getInt("id"));
        assertEquals(Boolean.FALSE, message.getBridge());
        JSONObject json = message.toJson();
        // Every input key must come back from toJson. Comparing the string forms lets a value
        // match even if its type changes on the way.
        for (java.util.Iterator<String> keys = body.keys(); keys.hasNext(); ) {
            String key = keys.next();
            assertEquals(key, body.get(key).toString(), json.get(key).toString());
        }

        Parcel parcel = Parcel.obtain();
        message.writeToParcel(parcel, 0);
        // Rewinds to the start, so the reader sees what writeToParcel wrote.
        parcel.setDataPosition(0);
        MFPFCMMessage copy = MFPFCMMessage.CREATOR.createFromParcel(parcel);
        // The copy must match on both toString and toJson.
        assertEquals(message.toString(), copy.toString());
        assertEquals(message.toJson().toString(), copy.toJson().toString());
    }

    @Test
    public void missingKeysKeepTheirDefaults() throws Exception {
        MFPFCMMessage message = new MFPFCMMessage(new JSONObject("{\"alert\":\"Ciao\"}"));
        assertEquals("Ciao", message.getAlert());
        // Sound stays null and the payload is an empty object of length 0.
        assertNull(message.getSound());
        assertEquals(0, message.getPayload().length());
    }
}
