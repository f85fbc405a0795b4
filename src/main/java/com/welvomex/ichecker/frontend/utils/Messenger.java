package com.welvomex.ichecker.frontend.utils;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

import com.welvomex.ichecker.backend.model.AppException;

/**
 * Shows errors to the user as toasts at the top of the screen.
 */
public final class Messenger {

    private Messenger() {
    }

    public static void showErr(Context context, AppException e) {
        Toast toast = Toast.makeText(context, e.getDetailedMessage(), Toast.LENGTH_LONG);
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
        toast.show();
    }
}
