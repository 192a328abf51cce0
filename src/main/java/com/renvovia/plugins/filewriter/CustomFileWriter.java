/*
 * Cordova plugin that decodes a base64 string, writes the bytes to a named file in the public
 * Downloads directory and opens a chooser to view the file as a PDF. execute handles only
 * "writeFile", passing name and content to writeFile and turning any exception into an error
 * callback.
 */
package com.renvovia.plugins.filewriter;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class CustomFileWriter extends CordovaPlugin {
    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
        try {
            if (action.equals("writeFile")) {
                // Arguments are the file name, then the base64 content; success is sent after the
                // file is written and the chooser started.
                this.writeFile(data.getString(0), data.getString(1));
                callbackContext.success();
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            callbackContext.error(e.getMessage());
            return false;
        }
        // Any other action returns false without calling the callback.
        return false;
    }

    public void writeFile(String fileName, String content) throws IOException {
        try {
            // An invalid base64 string throws here; the error goes on to the caller, which reports
            // it.
            byte[] data = Base64.decode(content, Base64.DEFAULT);
            String root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString();
            File myDir = new File(root);

            //Create the storage directory if it does not exist
            if(!myDir.exists()) {
                myDir.mkdirs();
            }

            File file = new File(myDir, fileName);
            // Comparing canonical paths rejects names that leave Downloads: "../a.pdf" resolves to
            // the parent folder and an empty name to Downloads itself, and neither starts with the
            // base plus a separator, so an IllegalArgumentException goes back as the error.
            String basePath = myDir.getCanonicalPath();
            if (!file.getCanonicalPath().startsWith(basePath + File.separator)) {
                throw new IllegalArgumentException("Invalid file name: " + fileName);
            }
            if(!file.exists()) {
                file.createNewFile();
            }

            // Writing the same name again replaces the earlier content.
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(data);
            } finally {
                out.close();
            }

            Context context = cordova.getActivity();
            // The MIME type is always application/pdf, whatever the file name or content.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri uri;

            // From Android N onward the file goes through a content URI from FileProvider, and
            // read permission is granted to every app able to view it.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                uri = Uri.fromFile(file);
                intent.setDataAndType(uri, "application/pdf");
            } else {
                uri = FileProvider.getUriForFile(context, "it.ixranor.nowbanking.provider", file);
                intent.setDataAndType(uri, "application/pdf");

                List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
            }

            // NO_HISTORY keeps the viewer activity out of the back stack once the user leaves it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            Intent chooser = Intent.createChooser(intent, "Open File");
            context.startActivity(chooser);
        } catch (Exception e) {
            // Logged and rethrown so that execute's catch sends the message to JavaScript.
            e.printStackTrace();
            throw e;
        }
    }
}
