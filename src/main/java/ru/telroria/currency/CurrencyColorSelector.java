/*
 * Shows a dialog holding a five-column grid with one square swatch per entry of COLORS. The swatch
 * whose ARGB value equals the current colour gets an outline, black on the "white" theme and white
 * otherwise. A click passes that swatch's colour to the listener and closes the dialog. The
 * constructor builds everything, and show() only displays it.
 */
package ru.telroria.currency;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.GridLayout;

import androidx.appcompat.app.AlertDialog;

/**
 * Colour picker dialog: a grid of swatches, the current colour framed; a tap hands the picked
 * colour to the listener and closes the dialog.
 */
public class CurrencyColorSelector {

    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }

    /**
     * Twenty entries fill four rows of five. A current colour that is not listed gets no outlined
     * swatch.
     */
    static final int[] COLORS = {Color.WHITE, Color.LTGRAY, Color.GRAY, Color.DKGRAY, Color.BLACK,
            Color.RED, 0xFFFF9800, Color.YELLOW, 0xFFFFC107, Color.GREEN, 0xFF009688, Color.CYAN,
            Color.BLUE, 0xFF3F51B5, 0xFF9C27B0, Color.MAGENTA, 0xFF795548, 0xFF607D8B, 0xFF8BC34A, 0xFF03A9F4};

    final AlertDialog dialog;

    public CurrencyColorSelector(Context context, int color, String theme, int style, OnColorSelectedListener listener) {
        GridLayout grid = new GridLayout(context);
        grid.setColumnCount(5);
        // 48 density-independent pixels in physical pixels, e.g. 96 at density 2.0. The margins
        // are an eighth of this and the outline a tenth.
        int size = (int) (48 * context.getResources().getDisplayMetrics().density);
        int frame = theme.equals("white") ? Color.BLACK : Color.WHITE;
        // Built before the swatches so their click lambdas can capture the dialog and dismiss it.
        dialog = new AlertDialog.Builder(context, style).setView(grid).setNegativeButton(R.string.action_cancel, null).create();
        for (int c : COLORS) {
            View swatch = new View(context);
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = size;
            params.height = size;
            params.setMargins(size / 8, size / 8, size / 8, size / 8);
            swatch.setLayoutParams(params);
            GradientDrawable fill = new GradientDrawable();
            fill.setColor(c);
            if (c == color) fill.setStroke(size / 10, frame);
            swatch.setBackground(fill);
            swatch.setOnClickListener(v -> {
                listener.onColorSelected(c);
                dialog.dismiss();
            });
            grid.addView(swatch);
        }
    }

    public void show() {
        dialog.show();
    }
}
