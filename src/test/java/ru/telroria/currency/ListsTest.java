package ru.telroria.currency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ListsTest {

    @Before
    public void seed() {
        SeedRates.seed();
    }

    MainActivity open(Intent intent, int drawer_id) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        if (drawer_id != 0) activity.drawer.setSelection(drawer_id, true);
        ShadowLooper.idleMainLooper();
        return activity;
    }

    CurrencyRecyclerViewAdapter adapter(MainActivity activity) {
        return (CurrencyRecyclerViewAdapter) activity.recyclerView.getAdapter();
    }

    RecyclerView.ViewHolder row(MainActivity activity, String guid) {
        CurrencyRecyclerViewAdapter adapter = adapter(activity);
        for (int i = 0; i < adapter.data.size(); i++)
            if (guid.equals(adapter.data.get(i).get("GUID"))) {
                activity.recyclerView.scrollToPosition(i);
                activity.recyclerView.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
                activity.recyclerView.layout(0, 0, 1000, 2000);
                return activity.recyclerView.findViewHolderForAdapterPosition(i);
            }
        throw new AssertionError(guid + " not in list " + adapter.list_type);
    }

    /** Taps a row and picks an entry of its menu. */
    void menu(MainActivity activity, String guid, int which) {
        row(activity, guid).itemView.performClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        menu.getListView().performItemClick(null, which, which);
        ShadowLooper.idleMainLooper();
    }

    void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void ratesListMenuAddsToFavorites() {
        MainActivity activity = open(new Intent(), 1);
        menu(activity, SeedRates.EUR, 4);
        assertTrue(SeedRates.exists("favorite_currency", SeedRates.EUR));
        assertEquals(true, adapter(activity).data.get(row(activity, SeedRates.EUR).getAdapterPosition()).get("image_favorite"));
    }

    @Test
    public void calculatorFromTheWidgetConvertsIntoEachFavorite() {
        SeedRates.favorite(SeedRates.EUR, 0);
        Intent intent = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 1);
        MainActivity activity = open(intent, 0);
        assertEquals(2, adapter(activity).list_type);
        activity.calc_spinner.setSelection(1); // RUB 0, USD 1, EUR 2 by sort_order
        activity.calc_count.setText("100");
        ShadowLooper.idleMainLooper();
        View view = row(activity, SeedRates.EUR).itemView;
        assertEquals("100", ((TextView) view.findViewById(R.id.count)).getText().toString());
        assertEquals("83,7958", ((TextView) view.findViewById(R.id.calcResult)).getText().toString());
    }

    @Test
    public void favoriteDeletedWithConfirmThenUndone() {
        SeedRates.favorite(SeedRates.USD, 0);
        SeedRates.favorite(SeedRates.EUR, 1);
        MainActivity activity = open(new Intent(), 3);
        menu(activity, SeedRates.USD, 4);
        confirm();
        assertFalse(SeedRates.exists("favorite_currency", SeedRates.USD));
        assertEquals(1, adapter(activity).getItemCount());

        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(SeedRates.exists("favorite_currency", SeedRates.USD));
        row(activity, SeedRates.USD);
    }

    @Test
    public void favoritesDragSavesTheOrder() {
        SeedRates.favorite(SeedRates.USD, 0);
        SeedRates.favorite(SeedRates.EUR, 1);
        MainActivity activity = open(new Intent(), 3);
        ItemTouchHelperCallback callback = new ItemTouchHelperCallback(adapter(activity));
        RecyclerView.ViewHolder usd = row(activity, SeedRates.USD), eur = row(activity, SeedRates.EUR);
        callback.onSelectedChanged(usd, ItemTouchHelper.ACTION_STATE_DRAG);
        callback.onMove(activity.recyclerView, usd, eur);
        callback.onSelectedChanged(null, ItemTouchHelper.ACTION_STATE_IDLE);
        ShadowLooper.idleMainLooper();
        Cursor c = new DatabaseAdapter(RuntimeEnvironment.getApplication()).openRead()
                .RawQuery("select GUID from favorite_currency order by sort_order", null);
        c.moveToFirst();
        assertEquals(SeedRates.EUR, c.getString(0));
        c.close();
    }

    @Test
    public void referenceDeletesACurrency() {
        MainActivity activity = open(new Intent(), 4);
        int count = adapter(activity).getItemCount();
        menu(activity, SeedRates.USD, 4);
        confirm();
        assertFalse(SeedRates.exists("ref_currency", SeedRates.USD));
        assertEquals(count - 1, adapter(activity).getItemCount());
    }
}
