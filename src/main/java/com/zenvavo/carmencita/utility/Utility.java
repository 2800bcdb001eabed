/*
 * Instance and static utilities for reading a stream into a string, detecting a first install and
 * finding the enclosing CarmencitaLayout of a view.
 */
package com.zenvavo.carmencita.utility;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;

import com.zenvavo.carmencita.objects.CarmencitaLayout;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Utility {

    public Utility() { }
    public String readAll(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int length;

        // The same chunked read as Helper.readAll: the bytes are decoded with the platform default
        // charset and the stream is left open.
        while ((length = inputStream.read(buffer)) > 0) {
            byteBuffer.write(buffer, 0, length);
        }

        return new String(byteBuffer.toByteArray());
    }
    public static boolean isFirstInstall(Context context) {
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);

            // True only while the install and last-update timestamps are equal; a lookup failure
            // reports false.
            return info.firstInstallTime == info.lastUpdateTime;
        } catch (Exception ex) {
            ex.printStackTrace();

            return false;
        }
    }
    public static View findRootView(View view) {
        View root = view.getRootView();
        View result = view;

        // Walks up the parents starting from the view itself and stops at the first
        // CarmencitaLayout or at the hierarchy root. A view that is itself a CarmencitaLayout is
        // returned as is, and if no such ancestor exists the root is returned.
        while (result != root && !(result instanceof CarmencitaLayout)) {
            result = (View) result.getParent();
        }

        return result;
    }

}
