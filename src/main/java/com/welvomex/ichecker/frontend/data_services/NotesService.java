/*
 * Gets a note from the user through a dialog. When notes are configured, it shows a pick list of
 * their texts; otherwise it shows a free-text field. The chosen or typed text goes to
 * onDataCollected, and cancelling or closing goes to onServiceRejected. Dialog callbacks call the
 * listener directly, so it must be set before collectData.
 */
package com.welvomex.ichecker.frontend.data_services;

import android.app.Activity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;

import com.welvomex.ichecker.R;
import com.welvomex.ichecker.backend.model.NoteModel;
import com.welvomex.ichecker.backend.utils.StringUtils;

import java.util.List;

public class NotesService implements DataService {

    private final List<NoteModel> notes;
    private final Activity ctx;
    private DataServiceResultListener serviceResultListener;

    public NotesService(Activity activity, final List<NoteModel> notes) {
        this.ctx = activity;
        this.notes = notes;
    }

    @Override
    public void collectData() {

        if(notes != null && !notes.isEmpty())
            initSpinnerDialog();
        else
            initEditTextDialog();
    }

    @Override
    public void setServiceListener(final DataServiceResultListener listener) {
        this.serviceResultListener = listener;
    }

    private void initEditTextDialog(){
        final EditText input = new EditText(ctx);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        input.setLayoutParams(lp);
        input.setTextColor(ctx.getResources().getColor(R.color.material_gray_900, null));

        final AlertDialog alert = new AlertDialog.Builder(new ContextThemeWrapper(ctx, R.style.icheckerAlertDialogTheme))
                .setTitle(StringUtils.getResourceString(ctx, R.string.dialog_write_note))
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.close, null)
                .setView(input)
                .setOnCancelListener(dialogInterface -> serviceResultListener.onServiceRejected())
                .show();

        // Buttons exist only after show, so OK gets its handler here. Replacing the default one
        // keeps the dialog open when the note is empty and shows a toast, because the dialog is
        // dismissed only on success.
        final Button okButton = alert.getButton(AlertDialog.BUTTON_POSITIVE);
        okButton.setOnClickListener(view -> {
            try {
                final String s = input.getText().toString();
                if(StringUtils.isNotEmpty(s)){
                    serviceResultListener.onDataCollected(s);
                    alert.dismiss();
                } else {
                    Toast.makeText(ctx, StringUtils.getResourceString(ctx, R.string.err_note_field_empty), Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                serviceResultListener.onServiceRejected();
            }
        });

        final Button cancelButton = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
        // Dismissing does not fire the cancel listener, so Close reports exactly one rejection.
        cancelButton.setOnClickListener(view -> {
            serviceResultListener.onServiceRejected();
            alert.dismiss();
        });

        alert.show();
    }

    private void initSpinnerDialog(){
        final AlertDialog.Builder choose =  new AlertDialog.Builder(new ContextThemeWrapper(ctx, R.style.icheckerAlertDialogTheme));
        choose.setTitle(StringUtils.getResourceString(ctx, R.string.dialog_choose_note));
        // Item i is notes.get(i).text, so indexes match the configured order.
        final String[] notesArray = new String[notes.size()];
        for (int i = 0; i < notes.size(); i++) {
            NoteModel note = notes.get(i);
            notesArray[i] = note.text;
        }

        // A tap dismisses the dialog without firing the cancel listener, so only onDataCollected
        // runs; back or an outside touch cancels it and rejects.
        choose.setItems(notesArray, (dialogInterface, i) -> {
            dialogInterface.dismiss();
            serviceResultListener.onDataCollected(notesArray[i]);
        });

        choose.setOnCancelListener(dialogInterface -> serviceResultListener.onServiceRejected());

        choose.show();
    }
}
