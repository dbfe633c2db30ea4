/*
 * A preference category header that recolors its title with the app accent color after the
 * standard binding. The three constructors only pass through to PreferenceCategory, so it can be
 * created in code or inflated from preference XML.
 */
package ru.telroria.currency;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceViewHolder;

public class CurrencyPreferenceCategory extends PreferenceCategory {
    public CurrencyPreferenceCategory(Context context) {
        super(context);
    }

    public CurrencyPreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CurrencyPreferenceCategory(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {

        super.onBindViewHolder(holder);

        final TextView categoryTitle = (TextView) holder.itemView.findViewById(android.R.id.title);
        // The lookup returns null for a layout without android.R.id.title, and then the default
        // color stays.
        if (categoryTitle != null) {
            categoryTitle.setTextColor(getContext().getResources().getColor(R.color.accent_color));
        }

    }
}
