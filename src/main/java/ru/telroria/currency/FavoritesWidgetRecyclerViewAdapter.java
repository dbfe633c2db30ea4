/*
 * Feeds a RecyclerView with currency rows built from a list of maps, one map per row, each
 * inflated from list_item_general_activity_dd. Every row takes its flag, bank and change icons,
 * texts and rate from its own map. Both font sizes come from the single preview_data map, so
 * changing that map and rebinding resizes every row. A default-preferences switch hides the daily
 * change views.
 */
package ru.telroria.currency;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FavoritesWidgetRecyclerViewAdapter extends RecyclerView.Adapter<FavoritesWidgetRecyclerViewAdapter.ViewHolder> {

    /**
     * Each map must hold image_cb, image and image_dd as Integer resource ids, plus non-null
     * name_shown_currency, name, currency, real_date and daily_dynamic values, or binding fails.
     */
    ArrayList<Map<String, Object>> data = new ArrayList<>();
    /**
     * Must hold Float values under rate_font_size and text_font_size. With the empty default,
     * onBindViewHolder fails when it unboxes them.
     */
    Map<String, Object> preview_data = new HashMap<>();
    Context context;
    SharedPreferences sp_default;
    DatabaseAdapter dbHelper;

    /**
     * Non-static so its constructor can read the adapter's sp_default. The daily_dynamic
     * preference, true when absent, is checked once per created holder, so a change applies only
     * to holders made afterwards.
     */
    public class ViewHolder extends RecyclerView.ViewHolder
    {
        private TextView currency_name, daily_dynamic, char_code, currency_rate, real_date;
        private ImageView flag, bank_icon, daily_dynamic_icon;

        public ViewHolder(View itemView)
        {
            super(itemView);

            currency_name = (TextView)itemView.findViewById(R.id.currencyName);
            daily_dynamic = (TextView)itemView.findViewById(R.id.dailyDynamic);
            char_code = (TextView)itemView.findViewById(R.id.charCode);
            flag = (ImageView)itemView.findViewById(R.id.flag);
            bank_icon = (ImageView)itemView.findViewById(R.id.bankIcon);
            daily_dynamic_icon = (ImageView)itemView.findViewById(R.id.dailyDynamicIcon);
            currency_rate = (TextView)itemView.findViewById(R.id.currencyRate);
            real_date = (TextView)itemView.findViewById(R.id.realDate);
            if(!sp_default.getBoolean("daily_dynamic", true)){
                daily_dynamic.setVisibility(View.GONE);
                daily_dynamic_icon.setVisibility(View.GONE);
            }
       }
    }

    /**
     * A null argument leaves the empty default in place; a given list or map is stored by
     * reference, not copied.
     */
    public FavoritesWidgetRecyclerViewAdapter(Context context, View view, ArrayList<Map<String, Object>> data, Map<String, Object> preview_data) {
        super();
        if (data != null){
            this.data = data;
        }
        if (preview_data != null){
            this.preview_data = preview_data;
        }
        this.context = context;
        sp_default = PreferenceManager.getDefaultSharedPreferences(context);
        dbHelper = new DatabaseAdapter(context);
    }
    
    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position) {
        Map<String, Object> tmp_data = data.get(position);

        viewHolder.bank_icon.setImageResource((int) tmp_data.get("image_cb"));
        viewHolder.flag.setImageResource((int) tmp_data.get("image"));
        viewHolder.char_code.setText(tmp_data.get("name_shown_currency").toString());
        viewHolder.currency_name.setText(tmp_data.get("name").toString());
        viewHolder.currency_rate.setText(tmp_data.get("currency").toString());
        viewHolder.real_date.setText(tmp_data.get("real_date").toString());
        viewHolder.daily_dynamic_icon.setImageResource((int) tmp_data.get("image_dd"));
        viewHolder.daily_dynamic.setText(tmp_data.get("daily_dynamic").toString());
        // TextView.setTextSize(float) reads the sizes as scaled pixels. The code and the rate
        // share one size, and the other texts share the second.
        viewHolder.char_code.setTextSize((Float) preview_data.get("rate_font_size"));
        viewHolder.currency_rate.setTextSize((Float) preview_data.get("rate_font_size"));
        viewHolder.currency_name.setTextSize((Float) preview_data.get("text_font_size"));
        viewHolder.real_date.setTextSize((Float) preview_data.get("text_font_size"));
        viewHolder.daily_dynamic.setTextSize((Float) preview_data.get("text_font_size"));
    }

    @Override
    public int getItemCount() {
        return data.size();
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.list_item_general_activity_dd,viewGroup,false);

        return  new ViewHolder(view);
    }

}
