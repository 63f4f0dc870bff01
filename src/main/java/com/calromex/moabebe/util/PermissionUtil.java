package com.calromex.moabebe.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Runtime permission checks. Below Android 6.0 every check returns true.
 */
public class PermissionUtil {

    public final static int REQUEST_CODE_READ_WRITE_EXTERNAL_STORAGE    = 100;
    public final static int REQUEST_CODE_RECEIVE_SMS                    = 101;

    /**
     * When checkOnly is true, this only checks. When it is false, it also requests the permission, and
     * the answer arrives in onRequestPermissionsResult with REQUEST_CODE_RECEIVE_SMS. Returns
     * false until the permission is granted.
     */
    public static boolean validateReceiveSMS(Activity activity, boolean checkOnly) {
        boolean valid;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                activity.checkSelfPermission(Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED) {
            if (!checkOnly) {
                activity.requestPermissions(new String[]
                        {Manifest.permission.RECEIVE_SMS}, REQUEST_CODE_RECEIVE_SMS);
            }
            valid = false;
        } else {
            valid = true;
        }

        return valid;
    }

    /**
     * Follows the same checkOnly rule, requesting both storage permissions together under
     * REQUEST_CODE_READ_WRITE_EXTERNAL_STORAGE.
     */
    public static boolean validateStorage(Activity activity, boolean checkOnly) {
        boolean valid;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED &&
                activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (!checkOnly) {
                activity.requestPermissions(new String[]
                        {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_CODE_READ_WRITE_EXTERNAL_STORAGE);
            }
            valid = false;
        } else {
            valid = true;
        }

        return valid;
    }
}
