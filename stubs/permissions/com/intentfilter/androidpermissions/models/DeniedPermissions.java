/*
 * Stand-in for the android-permissions library's result type (see PermissionManager): the
 * permissions the user refused.
 */
package com.intentfilter.androidpermissions.models;

import java.util.ArrayList;
import java.util.Collection;

public class DeniedPermissions extends ArrayList<String> {

    public DeniedPermissions(Collection<String> permissions) {
        super(permissions);
    }
}
