/*
 * Builds, but does not show, a dialog whose content is the update_available_dialog layout; showing
 * it and handling the layout's views are left to the caller.
 */
package ru.telroria.currency;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AppCompatDialog;

class UpdateAvailableDialog {
    static AppCompatDialog updateAvailableDialog(Context context) {
        AppCompatDialog dialog = new AppCompatDialog(context);
        // Back presses and touches outside cannot cancel it.
        dialog.setCancelable(false);
        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogMessage = inflater.inflate(R.layout.update_available_dialog, null);
        dialog.setContentView(dialogMessage);
        // The transparent window background leaves the layout's own drawing as the visible shape.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }
}
