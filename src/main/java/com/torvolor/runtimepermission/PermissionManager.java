/*
 * Requests a single Android runtime permission through Dexter, using the context given at
 * construction. The caller's listener, wrapped in a CompositePermissionListener, receives the
 * grant or denial.
 */
package com.torvolor.runtimepermission;

import android.content.Context;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.listener.single.CompositePermissionListener;
import com.karumi.dexter.listener.single.PermissionListener;

public class PermissionManager {
    private Context context;
    public PermissionManager(Context context){
        this.context = context;
    }
    public void requestPermissionGranted(String permission,  PermissionListener dialogPermissionListener){
        PermissionListener permissionlistener = new CompositePermissionListener(dialogPermissionListener);
        // check() starts the request and returns at once; the result arrives only through the
        // listener.
        Dexter.withContext(context)
                .withPermission(permission)
                .withListener(permissionlistener)
                .check();
    }

}
