/*
 * Stand-in for the android-permissions library (com.intentfilter:android-permissions), which the
 * package registries here do not serve. Only what the app calls: checks the permissions, reports
 * them granted when all are, else asks the user for the missing ones through the activity's
 * result registry and reports those still refused.
 */
package com.intentfilter.androidpermissions;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import com.intentfilter.androidpermissions.models.DeniedPermissions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class PermissionManager {

    public interface PermissionRequestListener {
        void onPermissionGranted();

        void onPermissionDenied(DeniedPermissions deniedPermissions);
    }

    private final Context context;
    private static int requestCount = 0;

    private PermissionManager(Context context) {
        this.context = context;
    }

    public static PermissionManager getInstance(Context context) {
        return new PermissionManager(context);
    }

    public void checkPermissions(Collection<String> permissions, PermissionRequestListener listener) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }

        if (missing.isEmpty()) {
            listener.onPermissionGranted();
            return;
        }

        // A context that is not a ComponentActivity gets every missing permission reported as
        // denied without the user being asked in this stub, unlike the library, which can ask for
        // permissions from any context, such as a service.
        if (!(context instanceof ComponentActivity)) {
            listener.onPermissionDenied(new DeniedPermissions(missing));
            return;
        }

        final ActivityResultLauncher<String[]>[] launcher = new ActivityResultLauncher[1];
        launcher[0] = ((ComponentActivity) context).getActivityResultRegistry().register(
                "android-permissions-" + requestCount++,
                new ActivityResultContracts.RequestMultiplePermissions(),
                (Map<String, Boolean> result) -> {
                    launcher[0].unregister();
                    List<String> denied = new ArrayList<>();
                    for (String permission : missing) {
                        if (!Boolean.TRUE.equals(result.get(permission))) {
                            denied.add(permission);
                        }
                    }
                    if (denied.isEmpty()) {
                        listener.onPermissionGranted();
                    } else {
                        listener.onPermissionDenied(new DeniedPermissions(denied));
                    }
                });
        launcher[0].launch(missing.toArray(new String[0]));
    }
}
