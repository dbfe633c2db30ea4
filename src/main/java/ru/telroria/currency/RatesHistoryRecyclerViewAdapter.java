/*
 * Backs a RecyclerView of dated historical rates, one row per map holding "date" and "currency"
 * values. The constructor scans every rate once for the lowest and highest value. Each bind then
 * colors the row matching the minimum red and the maximum green, swapped when invert_dynamic_color
 * is on, and records that row's adapter position. The date string also serves as the fast-scroll
 * section title.
 */
package ru.telroria.currency;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.futuremind.recyclerviewfastscroll.SectionTitleProvider;

import java.util.ArrayList;
import java.util.Map;

public class RatesHistoryRecyclerViewAdapter extends RecyclerView.Adapter<RatesHistoryRecyclerViewAdapter.ItemViewHolder> implements SectionTitleProvider
{
	/**
	 * max starts at 0 and min at 100000, so min is found only among rates below 100000 and max
	 * only among positive rates.
	 */
	private double max, min = 100000;
	/**
	 * Set during binding, so each holds the position of the last bound row with that extreme value
	 * and stays 0 until such a row is bound.
	 */
	int maxPosition, minPosition;
	private ArrayList<Map<String,Object>> data;

	RatesHistoryRecyclerViewAdapter(ArrayList<Map<String,Object>> data)
	{
		this.data = data;

		for(Map<String,Object> map : data)
		{
			// Rates may use a decimal comma; "73,1234" becomes 73.1234 before parsing.
			double currency = Double.parseDouble(map.get("currency").toString().replace(",","."));
			max = Math.max(max, currency);
			min = Math.min(min, currency);
		}
	}

	@NonNull
	@Override
	public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
	{
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());

		return new ItemViewHolder(inflater.inflate(R.layout.list_item_rates_history, parent, false));
	}

	@Override
	public void onBindViewHolder(@NonNull ItemViewHolder holder, int position)
	{
		holder.bindItem(data.get(position));
	}

	@Override
	public int getItemCount()
	{
		return data.size();
	}

	public ArrayList<Map<String,Object>> getData()
	{
		return data;
	}

	@Override
	public String getSectionTitle(int position)
	{
		return data.get(position).get("date").toString();
	}

	class ItemViewHolder extends RecyclerView.ViewHolder
	{
		private TextView date, rate;
		private int textColor;
		private SharedPreferences sp_default;

		ItemViewHolder(View itemView)
		{
			super(itemView);

			sp_default = PreferenceManager.getDefaultSharedPreferences(itemView.getContext());

			date = (TextView) itemView.findViewById(R.id.textView1);
			rate = (TextView) itemView.findViewById(R.id.textView2);
			textColor = date.getCurrentTextColor();
		}

		void bindItem(Map<String,Object> map)
		{
			String currency = map.get("currency").toString();
			date.setText(map.get("date").toString());
			rate.setText(map.get("currency").toString());
			// Colors are reset to the layout's original color first, because a recycled holder may
			// still carry red or green from an earlier row.
			date.setTextColor(textColor);
			rate.setTextColor(textColor);

			int colorRed = Color.RED;
			int colorGreen = Color.GREEN;
			if (sp_default.getBoolean("invert_dynamic_color",false))
			{
				colorRed = Color.GREEN;
				colorGreen = Color.RED;
			}

			// Exact comparison works because the row's value is parsed the same way as in the
			// constructor. When all rates are equal, min equals max and only the min branch runs,
			// so those rows get the min color.
			if (Double.parseDouble(currency.replace(",",".")) == min)
			{
				date.setTextColor(colorRed);
				rate.setTextColor(colorRed);

				minPosition = getAdapterPosition();
			}
			else if (Double.parseDouble(currency.replace(",",".")) == max)
			{
				date.setTextColor(colorGreen);
				rate.setTextColor(colorGreen);

				maxPosition = getAdapterPosition();
			}
		}
	}
}
