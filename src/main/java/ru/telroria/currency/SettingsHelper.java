/*
 * Applies settings toggles and a data import to the local currency database through
 * DatabaseAdapter, and also holds a colour-picker launcher and two string-rounding helpers. The
 * three toggle methods share one pattern. Each looks up a fixed GUID row in ref_currency inside a
 * short transaction. Then, depending on the Boolean preference value, it inserts, refreshes or
 * deletes that row in a separate write transaction, shows a Snackbar, and calls
 * MainActivity.isFavoritePresent and RefreshActivitys only when the write was marked successful.
 * ImportData copies three tables from another package's content provider, upserting row by row,
 * and the rounding helpers turn comma-decimal strings into rounded comma-decimal strings.
 */
package ru.telroria.currency;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import com.google.android.material.snackbar.Snackbar;

import java.math.BigDecimal;

public class SettingsHelper {
    /**
     * Adds or removes the ref_currency row with GUID R00000 according to newValue. Enabling when
     * the row already exists, or disabling when it is absent, leaves the database untouched and
     * shows no message.
     */
    public static void AddDeleteBiCurrencyBasket(Preference preference, Object newValue, Activity activity, Context context) {
        DatabaseAdapter mDbAdapter = new DatabaseAdapter(context);
        mDbAdapter.openRead();
        mDbAdapter.BeginTransaction();
        boolean changed = false;
        String where = "GUID=?";
        String[] whereArgs = new String[]{"R00000"};
        // The existence check runs in its own short transaction, which is ended before any write,
        // so each later write opens a fresh transaction of its own.
        Cursor query = mDbAdapter.query("ref_currency", null, where, whereArgs,
                null, null, null);
        boolean exists = false;
        if (query.moveToFirst()) {
            exists = true;
        }
        query.close();
        mDbAdapter.SetTransactionSuccessful();
        mDbAdapter.EndTransaction();
        // newValue must be a non-null Boolean: the cast throws ClassCastException for any other
        // type, and unboxing throws NullPointerException for null.
        if ((Boolean) newValue) {
            if (!exists) {
                // Every column of the new row is a fixed constant. bank_id here is always
                // russian_cb, unlike the oil and BTC rows, which follow the app_bank preference.
                ContentValues values = new ContentValues();
                values.put("GUID", "R00000");
                values.put("num_code", "000");
                values.put("char_code", "BCB");
                values.put("nominal", 1);
                values.put("name", "Бивалютная корзина");
                values.put("eng_name", "Bi currency basket");
                values.put("bank_id", "russian_cb");
                mDbAdapter.openWtite();
                mDbAdapter.BeginTransaction();
                try {
                    mDbAdapter.insert("ref_currency", null, values);
                    mDbAdapter.SetTransactionSuccessful();
                    changed = true;
                    Snackbar.make(activity.getWindow().getDecorView(), context.getResources().getString(R.string.toast_set_currency_basket), Snackbar.LENGTH_LONG).show();
                } catch (Exception e) {
                    // An exception from the insert skips SetTransactionSuccessful and leaves
                    // changed false. It then shows an error Snackbar whose action has an empty
                    // handler and red text; the exception is not rethrown.
                    Snackbar.make(activity.getWindow().getDecorView(), context.getResources().getString(R.string.toast_error_executing_query), Snackbar.LENGTH_LONG).setAction(context.getResources().getString(R.string.snack_error), view -> {
                    }).setActionTextColor(Color.RED).show();
                } finally {
                    // In finally, so the transaction opened just above is ended on both the
                    // success and the error path.
                    mDbAdapter.EndTransaction();
                }
                // The refresh calls run only after a write reached SetTransactionSuccessful; after
                // an error the screens are not refreshed.
                if (changed) {
                    MainActivity.isFavoritePresent();
                    MainActivity.RefreshActivitys(context);
                }
            }
        } else {
            if (exists) {
                mDbAdapter.openWtite();
                mDbAdapter.BeginTransaction();
                try {
                    String where1 = "GUID = ?";
                    String whereArgs1 = "R00000";
                    // Both deletes share one transaction, and SetTransactionSuccessful is reached
                    // only if neither throws. This removes the currency row and every
                    // dynamic_currency row with the same GUID together.
                    mDbAdapter.delete("ref_currency", where1, new String[]{whereArgs1});
                    mDbAdapter.delete("dynamic_currency", where1, new String[]{whereArgs1});
                    mDbAdapter.SetTransactionSuccessful();
                    changed = true;
                } catch (Exception e) {
                    Snackbar.make(activity.getWindow().getDecorView(), context.getResources().getString(R.string.toast_error_executing_query), Snackbar.LENGTH_LONG).setAction(context.getResources().getString(R.string.snack_error), view -> {
                    }).setActionTextColor(Color.RED).show();
                } finally {
                    mDbAdapter.EndTransaction();
                }
                if (changed) {
                    MainActivity.isFavoritePresent();
                    MainActivity.RefreshActivitys(context);
                }
            }
        }
    }

    /**
     * Same toggle pattern for GUID R00001 (char_code OIL), with one difference. Enabling when the
     * row already exists refreshes it instead of doing nothing: today's date is stamped on its
     * date_currency row and its bank_id is pointed at the current bank.
     */
    public static void AddDeleteOil(Object newValue, Activity activity, Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        DatabaseAdapter mDbAdapter = new DatabaseAdapter(context);
        mDbAdapter.openRead();
        mDbAdapter.BeginTransaction();
        String where = "GUID=?";
        String[] whereArgs = new String[]{"R00001"};
        boolean changed = false;
        Cursor query = mDbAdapter.query("ref_currency", null, where, whereArgs,
                null, null, null);
        boolean exists = false;
        if (query.moveToFirst()) {
            exists = true;
        }
        query.close();
        mDbAdapter.SetTransactionSuccessful();
        mDbAdapter.EndTransaction();
        if ((Boolean) newValue) {
            // The bank is app_bank, defaulting to russian_cb, except that russian_european_cb maps
            // to russian_cb. For example, app_bank russian_european_cb gives russian_cb, and an
            // unset app_bank also gives russian_cb.
            String oilBank = (sharedPref.getString("app_bank", "russian_cb").equals("russian_european_cb")) ? "russian_cb" : sharedPref.getString("app_bank", "russian_cb");
            ContentValues values = new ContentValues();
            if (exists) {
                values.put("date", DateAdapter.GetCurrentDateInFormat("dd.MM.yyyy"));
                values.put("real_date", DateAdapter.GetCurrentDateInFormat("dd.MM.yyyy"));
                mDbAdapter.openWtite();
                mDbAdapter.BeginTransaction();
                try {
                    // Builds the filter GUID=? that both updates below use.
                    String str_filter = String.format("%s=?",
                            "GUID");
                    mDbAdapter.update("date_currency", values, str_filter, new String[]{"R00001"});
                    // The same ContentValues is reused for the ref_currency update, so it is
                    // cleared first. Without the clear, the date and real_date columns would also
                    // be sent to ref_currency.
                    values.clear();
                    values.put("bank_id", oilBank);
                    mDbAdapter.update("ref_currency", values, str_filter, new String[]{"R00001"});
                    mDbAdapter.SetTransactionSuccessful();
                    changed = true;
                    Snackbar.make(activity.getWindow().getDecorView(), context.getResources().getString(R.string.toast_set_oil), Snackbar.LENGTH_LONG).show();
                } catch (Exception e) {
                    // Errors are also logged at debug level under MY_TAG with the exception's
                    // localized message, besides the error Snackbar.
                    Log.d("MY_TAG", "Error: " + e.getLocalizedMessage());
                    Snackbar.make(activity.getWindow().getDecorView(), context.getResources().getString(R.string.toast_error_executing_query), Snackbar.LENGTH_LONG).setAction(context.getResources().getString(R.string.snack_error), view -> {
                    }).setActionTextColor(Color.RED).show();
                } finally {
                    mDbAdapter.EndTransaction();
                }
                if (changed) {
                    MainActivity.isFavoritePresent();
                    MainActivity.RefreshActivitys(context);
                }
            } else {
                // The new row is fixed constants except bank_id, which takes the mapped bank
                // computed above.
                values.put("GUID", "R00001");
                values.put("num_code", "000");
                values.put("char_code", "OIL");
                values.put("nominal", 1);
                values.put("name", "Нефть (Brent в USD)");
                values.put("eng_name", "Oil (Brent in USD)");
                values.put("bank_id", oilBank);
                mDbAdapter.openWtite();
                mDbAdapter.BeginTransaction();
                try {
                    mDbAdapter.insert("ref_currency", null, values);
                    mDbAdapter.SetTransactionSuccessful();
                    changed = true;
                    Snackbar.make(activity.getWindow().getDecorView(), context.getResources().getString(R.string.toast_set_oil), Snackbar.LENGTH_LONG).show();
                } catch (Exception e) {
                    Log.d("MY_TAG", "Error: " + e.getLocalizedMessage());
                    Snackbar.make(activity.getWindow().getDecorView(), context.getResources().getString(R.string.toast_error_executing_query), Snackbar.LENGTH_LONG).setAction(context.getResources().getString(R.string.snack_error), view -> {
                    }).setActionTextColor(Color.RED).show();
                } finally {
                    mDbAdapter.EndTransaction();
                }
                if (changed) {
                    MainActivity.isFavoritePresent();
                    MainActivity.RefreshActivitys(context);
                }
            }
        } else {
            // Disabling deletes the row and its dynamic_currency rows in one transaction, as for
            // the basket. Only a failure produces a message here; success is silent apart from the
            // refresh.
            if (exists) {
                mDbAdapter.openWtite();
                mDbAdapter.BeginTransaction();
                try {
                    String where1 = "GUID = ?";
                    String whereArgs1 = "R00001";
                    mDbAdapter.delete("ref_currency", where1, new String[]{whereArgs1});
                    mDbAdapter.delete("dynamic_currency", where1, new String[]{whereArgs1});
                    mDbAdapter.SetTransactionSuccessful();
                    changed = true;
                } catch (Exception e) {
                    Log.d("MY_TAG", "Error: " + e.getLocalizedMessage());
                    Snackbar.make(activity.getWindow().getDecorView(), context.getResources().getString(R.string.toast_error_executing_query), Snackbar.LENGTH_LONG).setAction(context.getResources().getString(R.string.snack_error), view -> {
                    }).setActionTextColor(Color.RED).show();
                } finally {
                    mDbAdapter.EndTransaction();
                }
                if (changed) {
                    MainActivity.isFavoritePresent();
                    MainActivity.RefreshActivitys(context);
                }
            }
        }
    }

    /**
     * Mirrors AddDeleteOil for GUID R00002 (char_code BTC), including the bank mapping, the date
     * refresh of an existing row and the two-table delete. Only the row constants and the success
     * message differ.
     */
    public static void AddDeleteBtc(Object newValue, Activity activity, Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        DatabaseAdapter mDbAdapter = new DatabaseAdapter(context);
        mDbAdapter.openRead();
        mDbAdapter.BeginTransaction();
        String where = "GUID=?";
        String[] whereArgs = new String[]{"R00002"};
        boolean changed = false;
        Cursor query = mDbAdapter.query("ref_currency", null, where, whereArgs,
                null, null, null);
        boolean exists = false;
        if (query.moveToFirst()) {
            exists = true;
        }
        query.close();
        mDbAdapter.SetTransactionSuccessful();
        mDbAdapter.EndTransaction();
        if ((Boolean) newValue) {
            String btcBank = (sharedPref.getString("app_bank", "russian_cb").equals("russian_european_cb")) ? "russian_cb" : sharedPref.getString("app_bank", "russian_cb");
            ContentValues values = new ContentValues();
            if (exists) {
                values.put("date", DateAdapter.GetCurrentDateInFormat("dd.MM.yyyy"));
                values.put("real_date", DateAdapter.GetCurrentDateInFormat("dd.MM.yyyy"));
                mDbAdapter.openWtite();
                mDbAdapter.BeginTransaction();
                try {
                    String str_filter = String.format("%s=?",
                            "GUID");
                    mDbAdapter.update("date_currency", values, str_filter, new String[]{"R00002"});
                    values.clear();
                    values.put("bank_id", btcBank);
                    mDbAdapter.update("ref_currency", values, str_filter, new String[]{"R00002"});
                    mDbAdapter.SetTransactionSuccessful();
                    changed = true;
                    Snackbar.make(activity.getWindow().getDecorView(), context.getResources().getString(R.string.toast_set_btc), Snackbar.LENGTH_LONG).show();
                } catch (Exception e) {
                    Log.d("MY_TAG", "Error: " + e.getLocalizedMessage());
                    Snackbar.make(activity.getWindow().getDecorView(), context.getResources().getString(R.string.toast_error_executing_query), Snackbar.LENGTH_LONG).setAction(context.getResources().getString(R.string.snack_error), view -> {
                    }).setActionTextColor(Color.RED).show();
                } finally {
                    mDbAdapter.EndTransaction();
                }
                if (changed) {
                    MainActivity.isFavoritePresent();
                    MainActivity.RefreshActivitys(context);
                }
            } else {
                values.put("GUID", "R00002");
                values.put("num_code", "000");
                values.put("char_code", "BTC");
                values.put("nominal", 1);
                values.put("name", "Биткоин (в USD)");
                values.put("eng_name", "Bitcoin (in USD)");
                values.put("bank_id", btcBank);
                mDbAdapter.openWtite();
                mDbAdapter.BeginTransaction();
                try {
                    mDbAdapter.insert("ref_currency", null, values);
                    mDbAdapter.SetTransactionSuccessful();
                    changed = true;
                    Snackbar.make(activity.getWindow().getDecorView(), context.getResources().getString(R.string.toast_set_btc), Snackbar.LENGTH_LONG).show();
                } catch (Exception e) {
                    Log.d("MY_TAG", "Error: " + e.getLocalizedMessage());
                    // This anonymous no-op listener behaves like the empty lambdas used in the
                    // other error paths.
                    Snackbar.make(activity.getWindow().getDecorView(), context.getResources().getString(R.string.toast_error_executing_query), Snackbar.LENGTH_LONG).setAction(context.getResources().getString(R.string.snack_error), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                        }
                    }).setActionTextColor(Color.RED).show();
                } finally {
                    mDbAdapter.EndTransaction();
                }
                if (changed) {
                    MainActivity.isFavoritePresent();
                    MainActivity.RefreshActivitys(context);
                }
            }
        } else {
            if (exists) {
                mDbAdapter.openWtite();
                mDbAdapter.BeginTransaction();
                try {
                    String where1 = "GUID = ?";
                    String whereArgs1 = "R00002";
                    mDbAdapter.delete("ref_currency", where1, new String[]{whereArgs1});
                    mDbAdapter.delete("dynamic_currency", where1, new String[]{whereArgs1});
                    mDbAdapter.SetTransactionSuccessful();
                    changed = true;
                } catch (Exception e) {
                    Log.d("MY_TAG", "Error: " + e.getLocalizedMessage());
                    Snackbar.make(activity.getWindow().getDecorView(), context.getResources().getString(R.string.toast_error_executing_query), Snackbar.LENGTH_LONG).setAction(context.getResources().getString(R.string.snack_error), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                        }
                    }).setActionTextColor(Color.RED).show();
                } finally {
                    mDbAdapter.EndTransaction();
                }
                if (changed) {
                    MainActivity.isFavoritePresent();
                    MainActivity.RefreshActivitys(context);
                }
            }
        }
    }

    // Copies rates, favorites and dynamics from the free version's content provider.
    // Fails only if the rates cannot be read or imported; favorites and dynamics are best effort.
    public static boolean ImportData(Context context) {
        // One adapter instance serves all three import phases. Each phase opens it for writing and
        // runs its own transaction, so each phase is marked successful or not independently of the
        // others.
        DatabaseAdapter mDbAdapter = new DatabaseAdapter(context);
        boolean flag = true;
        Uri uri_date, uri_dynamics, uri_favorites;
        try {
            // The parse is wrapped in try, so any parse failure returns false before anything is
            // read.
            uri_date = Uri.parse("content://ru.telroria.currency.free.CurrencyDB/date");
        } catch (Exception e) {
            return false;
        }

        // Queries every row and column of the date table exposed by the ru.telroria.currency.free
        // provider. A null cursor returns false without writing anything locally.
        Cursor cur = context.getContentResolver().query(uri_date, null, null, null, null);

        if (cur == null) {
            return false;
        }

        if (cur.moveToFirst()) {
            // getColumnIndex gives -1 for a column the provider does not expose. The indexes are
            // looked up once and reused for every row.
            int id = cur.getColumnIndex("GUID");
            int currency = cur.getColumnIndex("currency");
            int real_date = cur.getColumnIndex("real_date");
            int date = cur.getColumnIndex("date");
            int daily_dynamic = cur.getColumnIndex("daily_dynamic");
            int daily_dynamic_date = cur.getColumnIndex("daily_dynamic_date");
            int sort_order = cur.getColumnIndex("sort_order");
            String GUID = "";
            // One ContentValues is reused for every row. Each iteration puts the same seven keys,
            // so no value from a previous row survives into the next.
            ContentValues values = new ContentValues();
            mDbAdapter.openWtite();
            // All rate rows share one transaction, which is marked successful only when the loop
            // finishes without a row error.
            mDbAdapter.BeginTransaction();
            try {
                do {
                    Cursor query = null;
                    try {
                        GUID = cur.getString(id);
                        String currency_name = cur.getString(currency);
                        String real_date_value = cur.getString(real_date);
                        String date_value = cur.getString(date);
                        String daily_dynamic_value = cur.getString(daily_dynamic);
                        String daily_dynamic_date_value = cur.getString(daily_dynamic_date);
                        String sort_order_value = cur.getString(sort_order);

                        values.put("GUID", GUID);
                        values.put("currency", currency_name);
                        values.put("real_date", real_date_value);
                        values.put("date", date_value);
                        values.put("daily_dynamic", daily_dynamic_value);
                        values.put("daily_dynamic_date", daily_dynamic_date_value);
                        values.put("sort_order", sort_order_value);

                        String where = "GUID = ?";

                        // Upsert by GUID: an existing date_currency row is updated, otherwise a
                        // new one is inserted. For example, an imported GUID already present
                        // locally gets the provider's currency, dates, daily dynamic and
                        // sort_order written over it.
                        query = mDbAdapter.query("date_currency", null, where, new String[]{GUID},
                                null, null, null);

                        if (query.moveToFirst()) {
                            mDbAdapter.update("date_currency", values, where, new String[]{GUID});
                        } else {
                            mDbAdapter.insert("date_currency", null, values);
                        }

                        query.close();
                    } catch (Exception e) {
                        if (query != null) query.close();
                        flag = false;
                        break;
                    }
                } while (cur.moveToNext());

                if (flag) {
                    mDbAdapter.SetTransactionSuccessful();
                }
            } catch (Exception e) {
                flag = false;
            } finally {
                mDbAdapter.EndTransaction();
            }
        } else {
            // An empty rates table counts as a failure, so the method returns false and the
            // favorites and dynamics phases are skipped.
            flag = false;
        }
        // The rates cursor is closed on both the success and failure paths of this phase.
        cur.close();

        // Favorites and dynamics are read only after the rates phase set no failure.
        if (!flag) return false;

        flag = true;
        try {
            uri_favorites = Uri.parse("content://ru.telroria.currency.free.CurrencyDB/favorites");
        } catch (Exception e) {
            return false;
        }

        cur = context.getContentResolver().query(uri_favorites, null, null, null, null);
        // A missing cursor or an empty favorites table is skipped without error.
        if (cur != null && cur.moveToFirst()) {
            int id = cur.getColumnIndex("GUID");
            int sort_order = cur.getColumnIndex("sort_order");
            String GUID = "";
            ContentValues values = new ContentValues();
            mDbAdapter.openWtite();
            mDbAdapter.BeginTransaction();
            try {
                do {
                    Cursor query = null;
                    try {
                        GUID = cur.getString(id);
                        String sort_order_value = cur.getString(sort_order);

                        values.put("GUID", GUID);
                        values.put("sort_order", sort_order_value);

                        String where = "GUID = ?";

                        // Favorites are upserted by GUID into favorite_currency, carrying only
                        // GUID and sort_order, with the same per-row error handling and single
                        // transaction as the rates phase.
                        query = mDbAdapter.query("favorite_currency", null, where, new String[]{GUID},
                                null, null, null);

                        if (query.moveToFirst()) {
                            mDbAdapter.update("favorite_currency", values, where, new String[]{GUID});
                        } else {
                            mDbAdapter.insert("favorite_currency", null, values);
                        }

                        query.close();
                    } catch (Exception e) {
                        if (query != null) query.close();
                        flag = false;
                        break;
                    }
                } while (cur.moveToNext());

                if (flag) {
                    mDbAdapter.SetTransactionSuccessful();
                }
            } catch (Exception e) {
                flag = false;
            } finally {
                mDbAdapter.EndTransaction();
            }
        }
        // Closed whether or not the favorites phase ran, since the cursor may exist yet be empty.
        if (cur != null) cur.close();

        flag = true;
        try {
            uri_dynamics = Uri.parse("content://ru.telroria.currency.free.CurrencyDB/dynamics");
        } catch (Exception e) {
            return false;
        }

        cur = context.getContentResolver().query(uri_dynamics, null, null, null, null);
        if (cur != null && cur.moveToFirst()) {
            int guid = cur.getColumnIndex("GUID");
            int date = cur.getColumnIndex("date");
            int currency = cur.getColumnIndex("currency");
            ContentValues values = new ContentValues();
            mDbAdapter.openWtite();
            mDbAdapter.BeginTransaction();
            try {
                do {
                    Cursor query = null;
                    try {
                        String GUID = cur.getString(guid);
                        String currencyName = cur.getString(currency);
                        String dateValue = cur.getString(date);

                        values.put("GUID", GUID);
                        values.put("currency", currencyName);
                        values.put("date", dateValue);

                        // Dynamics rows are keyed by GUID and date together, so one currency can
                        // hold one row per date. The same GUID on two different dates yields two
                        // local rows, while a repeated GUID and date overwrites the stored
                        // currency value.
                        String where = "GUID = ? and date = ?";

                        query = mDbAdapter.query("dynamic_currency", null, where, new String[]{GUID, dateValue},
                                null, null, null);

                        if (query.moveToFirst()) {
                            mDbAdapter.update("dynamic_currency", values, where, new String[]{GUID, dateValue});
                        } else {
                            mDbAdapter.insert("dynamic_currency", null, values);
                        }

                        query.close();
                    } catch (Exception e) {
                        if (query != null) query.close();
                        flag = false;
                        break;
                    }
                } while (cur.moveToNext());

                if (flag) {
                    mDbAdapter.SetTransactionSuccessful();
                }
            } catch (Exception e) {
                flag = false;
            } finally {
                mDbAdapter.EndTransaction();
            }
        }
        if (cur != null) cur.close();

        // Reaching this line means the rates were imported. Row errors in favorites or dynamics
        // only left their own transactions unmarked and do not change the returned value.
        return true;
    }

    /**
     * Opens CurrencyColorSelector for a colour preference, seeded with the stored colour or a
     * per-key default. On selection it saves the colour under the preference key, swaps in that
     * key's framed icon and tints the icon with the colour.
     */
    public static void onClickColorPickerDialog(Preference pref, Context context, String theme) {
        // The default is the notification font colour, replaced for the background key and for
        // line_color or fill_color. Line and fill use the yellow resource under the white theme
        // and Color.YELLOW under any other theme, including auto.
        int defaultColor = context.getResources().getColor(R.color.notification_font_color);
        if (pref.getKey().equals("notification_background_color")) {
            defaultColor = context.getResources().getColor(R.color.notification_background_color);
        } else if (pref.getKey().equals("line_color") || pref.getKey().equals("fill_color")) {
            defaultColor = theme.equals("white") ? context.getResources().getColor(R.color.yellow) : Color.YELLOW;
        }

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        // An int already stored under the preference's own key wins; the default applies only when
        // nothing has been saved yet.
        int colorValue = sharedPref.getInt(pref.getKey(), defaultColor);

        int style;
        // The light dialog style is used for the white and auto themes, and the Dialog style for
        // every other theme value.
        if (theme.equals("white") || theme.equals("auto")) {
            style = R.style.DialogLight;
        } else {
            style = R.style.Dialog;
        }

        CurrencyColorSelector dialog = new CurrencyColorSelector(context, colorValue, theme, style, new CurrencyColorSelector.OnColorSelectedListener() {
            @Override
            public void onColorSelected(int color) {
                // commit writes synchronously, so the colour is persisted before the icon is
                // changed.
                sharedPref.edit().putInt(pref.getKey(), color).commit();

                // Each of the four known keys gets its framed icon; for any other key the current
                // icon is kept and still tinted below.
                switch (pref.getKey()) {
                    case "notification_font_color":
                        pref.setIcon(R.drawable.ic_font_color_frame);
                        break;
                    case "line_color":
                        pref.setIcon(R.drawable.ic_line_color_frame);
                        break;
                    case "fill_color":
                        pref.setIcon(R.drawable.ic_fill_color_frame);
                        break;
                    case "notification_background_color":
                        pref.setIcon(R.drawable.ic_background_color_frame);
                        break;
                }

                // OVERLAY blends the selected colour with the icon's pixels instead of painting
                // over them. For the four keys above, the icon tinted is the one just set.
                pref.getIcon().setColorFilter(color, PorterDuff.Mode.OVERLAY);
            }
        });

        dialog.show();
    }

    /**
     * Rounds only when decimal is 2 or the GUID is R00002; otherwise rate comes back unchanged.
     * The comma becomes a dot, the value is parsed as a float, set to decimal places with
     * half-even rounding, and the dot becomes a comma again. For example, decimal 2 and 12,3456
     * give 12,35, and R00002 with decimal 4 turns 65000,5 into 65000,5000. A non-numeric rate
     * throws NumberFormatException.
     */
    static String roundCurrencyRateIfNeeded(int decimal, String guid, String rate) {
        if (decimal == 2 || guid.equals("R00002")) {
            String d = rate.replace(",", ".");
            float ad = Float.parseFloat(d);
            rate = String.valueOf(new BigDecimal(ad).setScale(decimal, BigDecimal.ROUND_HALF_EVEN)).replace(".", ",");
        }
        return rate;
    }

    /**
     * Rounds under the same condition as roundCurrencyRateIfNeeded, by calling it, and then
     * prefixes + to non-negative results. For example, with decimal 2, -0,5 gives -0,50 and 0,0123
     * gives +0,01.
     */
    static String roundDailyDynamicIfNeeded(int decimal, String guid, String daily_dynamic) {
        if (decimal == 2 || guid.equals("R00002")) {
            String daily_dynamic_round = roundCurrencyRateIfNeeded(decimal, guid, daily_dynamic);
            // The zero test compares the unrounded input with 0,0000 and 0,00, so an exact zero
            // gets no sign. However, 0,0012 with decimal 2 rounds to 0,00 and still becomes +0,00.
            if (!daily_dynamic_round.contains("-") && !daily_dynamic.equals("0,0000") && !daily_dynamic.equals("0,00"))
                daily_dynamic_round = "+" + daily_dynamic_round;
            daily_dynamic = daily_dynamic_round;
        }
        return daily_dynamic;
    }

}
