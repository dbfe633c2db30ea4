/*
 * Fetches rate data over HTTP and keeps the date_currency and dynamic_currency tables of a
 * DatabaseAdapter up to date, one GUID row at a time. Most writers follow one upsert pattern:
 * build ContentValues, query the table for the key, update the matching rows if the cursor has a
 * first row, otherwise insert, then close the cursor. The fixed-rate writers store 1,0000 for
 * their own GUID, the daily-dynamic writers store a signed change with a date, and the basket
 * writers combine two stored rows with weights read from SharedPreferences. The basket writers
 * read rows that other writers produce, so their results reflect whatever those rows hold at the
 * moment of the call. Rates are kept as strings with a comma decimal separator and are turned into
 * floats by swapping the comma for a dot before any arithmetic.
 */
package ru.telroria.currency;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Extending MainActivity is what gives the static methods below access to the shared sp_default
 * preferences field used by GetDatafromURL.
 */
public class UpdateCurrencyTaskAdapter extends MainActivity {
    int XMLlenght = 0;

    /**
     * Downloads the body at sURL as one string, or returns null if anything throws, because both
     * catch blocks only log and fall through to the return. Callers must therefore check for null
     * before parsing the answer.
     */
    public static String GetDatafromURL(String sURL, Context context) {
        String AnswerMessage = null;
        // Both this property and the default cookie handler are process-wide settings, so each
        // call resets them for every other HTTP connection in the app, not just this one.
        System.setProperty("http.maxRedirects", "100");
        CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
        try {
            String charset = "utf-8";
            // sp_default is a shared static that may not have been filled yet when this runs, so
            // it is lazily loaded from the given context here instead of assuming MainActivity
            // already set it.
            if (sp_default == null) {
                sp_default = PreferenceManager.getDefaultSharedPreferences(context);
            }
            // The app_bank preference defaults to russian_cb, so with no saved choice the body is
            // decoded as windows-1251; any other bank value keeps utf-8.
            if (sp_default.getString("app_bank", "russian_cb").equals("russian_cb") || sp_default.getString("app_bank", "russian_cb").equals("ukrainian_nb")) {
                charset = "windows-1251";
            }
            URL url = new URL(sURL);
            HttpURLConnection HttpConnection = (HttpURLConnection) url.openConnection();
            // Only the connect phase is given a limit here; a server that is slow to answer fails
            // through the same catch blocks and yields null.
            HttpConnection.setConnectTimeout(15000);

            InputStreamReader in = new InputStreamReader(HttpConnection.getInputStream(), charset);
            // The reader fills a one-char array per call, so read is at most 1 and each loop pass
            // appends exactly the characters just read until read returns -1 at end of stream.
            char[] temp = new char[1];
            StringBuilder Buffer = new StringBuilder();
            int read = 0;
            while ((read = in.read(temp)) > -1) {
                Buffer.append(temp, 0, read);
            }
            in.close();
            AnswerMessage = Buffer.toString();// Ответ в строке
            HttpConnection.disconnect();
            // replace removes every U+FEFF character anywhere in the text, not only a leading
            // byte-order mark, so a stray one in the middle is stripped as well.
            AnswerMessage = AnswerMessage.replace("\uFEFF",""); //Убираем все символы BOM
        } catch (IOException E) {
            Log.d("MY_TAG", E.toString());
        } catch (Exception E) {
            Log.d("MY_TAG", E.toString());
        }

        return AnswerMessage;
    }

    /**
     * Upserts the single date_currency row with GUID R01000, setting its rate to the fixed value
     * 1,0000 along with the two date strings. An existing row is overwritten in place, so the
     * table never gains a second row for this GUID through this method.
     */
    public static void RecordRubleRate(String date, String real_date, DatabaseAdapter databaseAdapter) {
        ContentValues cv = new ContentValues();
        cv.put("GUID", "R01000");
        cv.put("date", date);
        cv.put("real_date", real_date);
        cv.put("currency", "1,0000");

        Cursor c = databaseAdapter.query("date_currency", null, "GUID=?", new String[] { "R01000" }, null, null, null);
        if (c.moveToFirst()) {
            databaseAdapter.update("date_currency", cv, "GUID=?", new String[] { "R01000" });
        } else {
            databaseAdapter.insert("date_currency", null, cv);
        }
        c.close();
    }

    /**
     * Writes a zero change for GUID R01000; when real is false the date column gets a fixed date
     * string instead of the given date. Only the GUID and the two daily_dynamic columns are
     * written, so on update the rate and date columns of the row stay as they were, and on insert
     * they are left unset.
     */
    public static void RecordRubleDailyDynamic(String date, DatabaseAdapter databaseAdapter, boolean real) {
        ContentValues cv = new ContentValues();
        cv.put("GUID", "R01000");
        cv.put("daily_dynamic", "0,0000");
        if (!real) {
            cv.put("daily_dynamic_date", "01.01.1900");
        } else {
            cv.put("daily_dynamic_date", date);
        }

        Cursor c = databaseAdapter.query("date_currency", null, "GUID=?", new String[] { "R01000" }, null, null, null);
        if (c.moveToFirst()) {
            databaseAdapter.update("date_currency", cv, "GUID=?", new String[] { "R01000" });
        } else {
            databaseAdapter.insert("date_currency", null, cv);
        }
        c.close();
    }

    /**
     * Stores at most one history point per calendar day for a GUID: the row key is the start of
     * the day containing Time, and any existing row whose date lies between that day's start and
     * end is updated instead of a new one being added. Called twice on one day with different
     * rates, the second call replaces the first value rather than appending.
     */
    public static void RecordRateDynamic(String GUID, String currency, long Time, DatabaseAdapter databaseAdapter) {
        ContentValues cv = new ContentValues();
        cv.put("GUID", GUID);
        cv.put("date", String.valueOf(DateAdapter.GetBeginningOfTheDate(Time)));
        cv.put("currency", currency);

        // The same day bounds are used both to look up and to update, so the update touches
        // exactly the rows the lookup found; if several rows for the day already exist, all of
        // them receive the new values.
        Cursor c = databaseAdapter.query("dynamic_currency", null, "GUID=? and date between ? and ?", new String[] { GUID, String.valueOf(DateAdapter.GetBeginningOfTheDate(Time)), String.valueOf(DateAdapter.GetEndingOfTheDate(Time)) }, null, null, null);
        if (c.moveToFirst()) {
            databaseAdapter.update("dynamic_currency", cv, "GUID=? and date between ? and ?", new String[] { GUID, String.valueOf(DateAdapter.GetBeginningOfTheDate(Time)), String.valueOf(DateAdapter.GetEndingOfTheDate(Time)) });
        } else {
            databaseAdapter.insert("dynamic_currency", null, cv);
        }
        c.close();
    }

    /**
     * Same upsert as RecordRubleRate but for GUID 0BYN, fixing its rate at 1,0000.
     */
    public static void RecordBelRubleRate(String date, String real_date, DatabaseAdapter databaseAdapter) {
        ContentValues cv = new ContentValues();
        cv.put("GUID", "0BYN");
        cv.put("date", date);
        cv.put("real_date", real_date);
        cv.put("currency", "1,0000");

        Cursor c = databaseAdapter.query("date_currency", null, "GUID=?", new String[] { "0BYN" }, null, null, null);
        if (c.moveToFirst()) {
            databaseAdapter.update("date_currency", cv, "GUID=?", new String[] { "0BYN" });
        } else {
            databaseAdapter.insert("date_currency", null, cv);
        }
        c.close();
    }

    /**
     * Same as RecordRubleDailyDynamic for GUID 0BYN: the change is always 0,0000 and the date
     * column gets the given date only when real is true.
     */
    public static void RecordBelRubleDailyDynamic(String date, DatabaseAdapter databaseAdapter, boolean real) {
        ContentValues cv = new ContentValues();
        cv.put("GUID", "0BYN");
        cv.put("daily_dynamic", "0,0000");
        if (!real) {
            cv.put("daily_dynamic_date", "01.01.1900");
        } else {
            cv.put("daily_dynamic_date", date);
        }

        Cursor c = databaseAdapter.query("date_currency", null, "GUID=?", new String[] { "0BYN" }, null, null, null);
        if (c.moveToFirst()) {
            databaseAdapter.update("date_currency", cv, "GUID=?", new String[] { "0BYN" });
        } else {
            databaseAdapter.insert("date_currency", null, cv);
        }
        c.close();
    }

    /**
     * Same upsert as RecordRubleRate but for GUID 0UAH, fixing its rate at 1,0000.
     */
    public static void RecordHryvniaRate(String date, String real_date, DatabaseAdapter databaseAdapter) {
        ContentValues cv = new ContentValues();
        cv.put("GUID", "0UAH");
        cv.put("date", date);
        cv.put("real_date", real_date);
        cv.put("currency", "1,0000");

        Cursor c = databaseAdapter.query("date_currency", null, "GUID=?", new String[] { "0UAH" }, null, null, null);
        if (c.moveToFirst()) {
            databaseAdapter.update("date_currency", cv, "GUID=?", new String[] { "0UAH" });
        } else {
            databaseAdapter.insert("date_currency", null, cv);
        }
        c.close();
    }

    /**
     * Same as RecordRubleDailyDynamic for GUID 0UAH, writing a zero change and, when real is
     * false, the fixed date string in place of the given date.
     */
    public static void RecordHryvniaDailyDynamic(String date, DatabaseAdapter databaseAdapter, boolean real) {
        ContentValues cv = new ContentValues();
        cv.put("GUID", "0UAH");
        cv.put("daily_dynamic", "0,0000");
        if (!real) {
            cv.put("daily_dynamic_date", "01.01.1900");
        } else {
            cv.put("daily_dynamic_date", date);
        }

        Cursor c = databaseAdapter.query("date_currency", null, "GUID=?", new String[] { "0UAH" }, null, null, null);
        if (c.moveToFirst()) {
            databaseAdapter.update("date_currency", cv, "GUID=?", new String[] { "0UAH" });
        } else {
            databaseAdapter.insert("date_currency", null, cv);
        }
        c.close();
    }

    /**
     * Returns the new rate minus the old one, parsing both comma-decimal strings. Either string
     * failing to parse throws NumberFormatException to the caller, as nothing here catches it.
     */
    public static float CalcDailyDynamic(String old_rate, String rate, String app_bank) {
        float CalculatedRate = 0;
        float FirstRate = Float.parseFloat(old_rate.replace(",", "."));
        float SecondRate = Float.parseFloat(rate.replace(",", "."));
        float DailyDynamic = SecondRate - FirstRate;

        // For these three bank values a jump of 50 or more either way is treated as a tenfold
        // change in one side: the smaller value is multiplied by ten before subtracting. Example:
        // old 6,5 and new 65,0 give a raw difference of 58.5, so the old side becomes 65 and the
        // result is 0; old 64,12 and new 64,50 stay under the limit and return about 0.38.
        if (app_bank.equals("russian_cb") || app_bank.equals("european_cb") || app_bank.equals("russian_european_cb")) {
            if (DailyDynamic >= 50) {
                FirstRate = FirstRate * 10;
                CalculatedRate = SecondRate - FirstRate;
            } else if (DailyDynamic <= -50) {
                SecondRate = SecondRate * 10;
                CalculatedRate = SecondRate - FirstRate;
            } else {
                CalculatedRate = DailyDynamic;
            }
        } else {
            CalculatedRate = DailyDynamic;
        }

        return CalculatedRate;
    }

    /**
     * Computes the weighted basket for GUID R00000 from the stored rates of GUIDs R01235 and
     * R01239 and upserts it into date_currency, then optionally adds a history point. A missing
     * row or an unparsable rate counts as 0, so the basket is still written using only the other
     * part; for example a missing R01239 row with R01235 at 60 and the default weights gives
     * 33,0000.
     */
    public static void RecordCurrencyBasketRate(String date, String real_date, String app_bank, boolean today, DatabaseAdapter databaseAdapter, SharedPreferences sp_default) {
        float USDCurrencyRate = 0;
        float EURCurrencyRate = 0;
        float CalculatedRate = 0;

        Cursor c = databaseAdapter.query("date_currency", null, "GUID=?", new String[] { "R01235" }, null, null, null);
        if (c.moveToFirst()) {
            int currencyColIndex = c.getColumnIndex("currency");
            try {
                USDCurrencyRate = Float.parseFloat(c.getString(currencyColIndex).replace(",", "."));
            } catch (Exception e) {
                USDCurrencyRate = 0;
            }
        }
        c.close();

        c = databaseAdapter.query("date_currency", null, "GUID=?", new String[] { "R01239" }, null, null, null);
        if (c.moveToFirst()) {
            int currencyColIndex = c.getColumnIndex("currency");
            try {
                EURCurrencyRate = Float.parseFloat(c.getString(currencyColIndex).replace(",", "."));
            } catch (Exception e) {
                EURCurrencyRate = 0;
            }
        }

        try {
            // Weights come from preferences as comma-decimal strings with defaults 0,55 and 0,45.
            // Example: rates 60 and 70 give 60*0.55 + 70*0.45 = 33 + 31.5 = 64.5.
            float FirstRate = USDCurrencyRate * Float.parseFloat(sp_default.getString("usd_basket_count", "0,55").replace(",", "."));
            float SecondRate = EURCurrencyRate * Float.parseFloat(sp_default.getString("eur_basket_count", "0,45").replace(",", "."));
            CalculatedRate = FirstRate + SecondRate;
        } catch (Exception e){
            // A basket weight that is not a number leaves the stored basket as it was.
            c.close();
            return;
        }
        c.close();
        // new BigDecimal(float) takes the exact binary value of the float, which is then rounded
        // half-even to four places and given a comma, so 64.5 becomes 64,5000; this four-place
        // form is also what the history comparison below expects.
        String final_rate = String.valueOf(new BigDecimal(CalculatedRate).setScale(4, BigDecimal.ROUND_HALF_EVEN)).replace(".", ",");

        ContentValues cv = new ContentValues();
        cv.put("GUID", "R00000");
        cv.put("date", date);
        cv.put("real_date", real_date);
        cv.put("currency", final_rate);

        c = databaseAdapter.query("date_currency", null, "GUID=?", new String[] { "R00000" }, null, null, null);
        if (c.moveToFirst()) {
            databaseAdapter.update("date_currency", cv, "GUID=?", new String[] { "R00000" });
        } else {
            databaseAdapter.insert("date_currency", null, cv);
        }
        c.close();

        // History is written only when the currency_rates_dynamic preference is on and R00000 is
        // present in favorite_currency; otherwise the method ends after updating date_currency.
        if (sp_default.getBoolean("currency_rates_dynamic", false)) {
            c = databaseAdapter.query("favorite_currency", null, "GUID=?", new String[]{"R00000"}, null, null, null);
            if (c.moveToFirst()) {
                long current_time;
                // With tomorrow_rate on and real_date equal to date, the point is stamped with the
                // time DateAdapter.GetDate gives for now with offset 1; in every other case it is
                // stamped with the current time.
                if (sp_default.getBoolean("tomorrow_rate", false)) {
                    if (real_date.equals(date)) {
                        current_time = DateAdapter.GetDate(System.currentTimeMillis(), 1);
                    } else {
                        current_time = System.currentTimeMillis();
                    }
                } else {
                    current_time = System.currentTimeMillis();
                }

                // Ordering by date descending makes the first row the latest point at or before
                // the chosen time, so a new point is written only when the rate differs from that
                // latest one or no earlier point exists.
                Cursor c_record_dynamic = databaseAdapter.query("dynamic_currency", null, "GUID = ? and date <= ?", new String[]{"R00000", String.valueOf(current_time)}, null, null, "date desc");
                if (c_record_dynamic.moveToFirst()) {
                    try {
                        int curr_index = c_record_dynamic.getColumnIndex("currency");
                        String db_currency = c_record_dynamic.getString(curr_index);
                        // The comparison is on the stored string, so a value stored in a different
                        // format, such as 64,5 against 64,5000, counts as a change and triggers a
                        // write.
                        if (!db_currency.equals(final_rate)) {
                            RecordRateDynamic("R00000", final_rate, current_time, databaseAdapter);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        RecordRateDynamic("R00000", final_rate, current_time, databaseAdapter);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                c_record_dynamic.close();
            }
            c.close();
        }
    }

    /**
     * Builds the basket's daily change for R00000 the same way as RecordCurrencyBasketRate builds
     * its rate, but from the daily_dynamic columns of the two source rows, so those rows must
     * already hold their changes for the result to be meaningful. A missing row or an unparsable
     * change, including one with a plus sign if the float parser rejects it, counts as 0.
     */
    public static void RecordCurrencyBasketDailyDynamic(String date, DatabaseAdapter databaseAdapter, boolean real, SharedPreferences sp_default) {
        float USDCurrencyRate = 0;
        float EURCurrencyRate = 0;
        float CalculatedRate = 0;

        Cursor c = databaseAdapter.query("date_currency", null, "GUID=?", new String[] { "R01235" }, null, null, null);
        if (c.moveToFirst()) {
            int currencyColIndex = c.getColumnIndex("daily_dynamic");
            try {
                USDCurrencyRate = Float.parseFloat(c.getString(currencyColIndex).replace(",", "."));
            } catch (Exception e) {
                USDCurrencyRate = 0;
            }
        }
        c.close();

        c = databaseAdapter.query("date_currency", null, "GUID=?", new String[] { "R01239" }, null, null, null);
        if (c.moveToFirst()) {
            int currencyColIndex = c.getColumnIndex("daily_dynamic");
            try {
                EURCurrencyRate = Float.parseFloat(c.getString(currencyColIndex).replace(",", "."));
            } catch (Exception e) {
                EURCurrencyRate = 0;
            }
        }

        try {
            float FirstRate = USDCurrencyRate * Float.parseFloat(sp_default.getString("usd_basket_count", "0,55").replace(",", "."));
            float SecondRate = EURCurrencyRate * Float.parseFloat(sp_default.getString("eur_basket_count", "0,45").replace(",", "."));
            CalculatedRate = FirstRate + SecondRate;
        } catch (Exception e){
            // A basket weight that is not a number leaves the stored basket as it was.
            c.close();
            return;
        }
        c.close();
        String final_rate = String.valueOf(new BigDecimal(CalculatedRate).setScale(4, BigDecimal.ROUND_HALF_EVEN)).replace(".", ",");

        ContentValues cv = new ContentValues();
        cv.put("GUID", "R00000");
        // A plus sign is added only for strictly positive values; negatives already carry a minus
        // from the number's text, and zero is stored unsigned as 0,0000.
        if (CalculatedRate > 0) {
            cv.put("daily_dynamic", "+" + final_rate);
        } else {
            cv.put("daily_dynamic", final_rate);
        }
        // When real is false the date column gets the fixed date string rather than the given
        // date, matching the other daily-dynamic writers.
        if (!real) {
            cv.put("daily_dynamic_date", "01.01.1900");
        } else {
            cv.put("daily_dynamic_date", date);
        }

        c = databaseAdapter.query("date_currency", null, "GUID=?", new String[] { "R00000" }, null, null, null);
        if (c.moveToFirst()) {
            databaseAdapter.update("date_currency", cv, "GUID=?", new String[] { "R00000" });
        } else {
            databaseAdapter.insert("date_currency", null, cv);
        }
        c.close();
    }

    /**
     * Same calculation and optional history writing as RecordCurrencyBasketRate, but reading the
     * rows with GUID USD and EUR and storing the result under GUID BCB, with the same preference
     * keys and default weights.
     */
    public static void RecordEuroCurrencyBasketRate(String date, String real_date, String app_bank, boolean today, DatabaseAdapter databaseAdapter, SharedPreferences sp_default){
        float USDCurrencyRate = 0;
        float EURCurrencyRate = 0;
        float CalculatedRate = 0;

        Cursor c = databaseAdapter.query("date_currency", null, "GUID=?", new String[] { "USD" }, null, null, null);
        if (c.moveToFirst()) {
            int currencyColIndex = c.getColumnIndex("currency");
            try {
                USDCurrencyRate = Float.parseFloat(c.getString(currencyColIndex).replace(",", "."));
            } catch (Exception e) {
                USDCurrencyRate = 0;
            }
        }
        c.close();

        c = databaseAdapter.query("date_currency", null, "GUID=?", new String[] { "EUR" }, null, null, null);
        if (c.moveToFirst()) {
            int currencyColIndex = c.getColumnIndex("currency");
            try {
                EURCurrencyRate = Float.parseFloat(c.getString(currencyColIndex).replace(",", "."));
            } catch (Exception e) {
                EURCurrencyRate = 0;
            }
        }

        try {
            float FirstRate = USDCurrencyRate * Float.parseFloat(sp_default.getString("usd_basket_count", "0,55").replace(",", "."));
            float SecondRate = EURCurrencyRate * Float.parseFloat(sp_default.getString("eur_basket_count", "0,45").replace(",", "."));
            CalculatedRate = FirstRate + SecondRate;
        } catch (Exception e){
            // A basket weight that is not a number leaves the stored basket as it was.
            c.close();
            return;
        }
        c.close();
        String final_rate = String.valueOf(new BigDecimal(CalculatedRate).setScale(4, BigDecimal.ROUND_HALF_EVEN)).replace(".", ",");

        ContentValues cv = new ContentValues();
        cv.put("GUID", "BCB");
        cv.put("date", date);
        cv.put("real_date", real_date);
        cv.put("currency", final_rate);

        c = databaseAdapter.query("date_currency", null, "GUID=?", new String[] { "BCB" }, null, null, null);
        if (c.moveToFirst()) {
            databaseAdapter.update("date_currency", cv, "GUID=?", new String[] { "BCB" });
        } else {
            databaseAdapter.insert("date_currency", null, cv);
        }
        c.close();

        // The history branch is gated the same way as for R00000: the dynamic preference must be
        // on and BCB must appear in favorite_currency.
        if (sp_default.getBoolean("currency_rates_dynamic", false)) {
            c = databaseAdapter.query("favorite_currency", null, "GUID=?", new String[]{"BCB"}, null, null, null);
            if (c.moveToFirst()) {
                long current_time;
                if (sp_default.getBoolean("tomorrow_rate", false)) {
                    if (real_date.equals(date)) {
                        current_time = DateAdapter.GetDate(System.currentTimeMillis(), 1);
                    } else {
                        current_time = System.currentTimeMillis();
                    }
                } else {
                    current_time = System.currentTimeMillis();
                }

                // Takes the newest BCB point at or before the chosen time and writes through
                // RecordRateDynamic only when its stored string differs from the freshly computed
                // rate or there is no earlier point.
                Cursor c_record_dynamic = databaseAdapter.query("dynamic_currency", null, "GUID = ? and date <= ?", new String[]{"BCB", String.valueOf(current_time)}, null, null, "date desc");
                if (c_record_dynamic.moveToFirst()) {
                    try {
                        int curr_index = c_record_dynamic.getColumnIndex("currency");
                        String db_currency = c_record_dynamic.getString(curr_index);
                        if (!db_currency.equals(final_rate)) {
                            RecordRateDynamic("BCB", final_rate, current_time, databaseAdapter);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        RecordRateDynamic("BCB", final_rate, current_time, databaseAdapter);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                c_record_dynamic.close();
            }
            c.close();
        }
    }

    /**
     * Daily-change counterpart of RecordEuroCurrencyBasketRate: weights the daily_dynamic columns
     * of the USD and EUR rows and stores the signed four-place result under GUID BCB.
     */
    public static void RecordEuroCurrencyBasketDailyDynamic(String date, DatabaseAdapter databaseAdapter, boolean real, SharedPreferences sp_default){
        float USDCurrencyRate = 0;
        float EURCurrencyRate = 0;
        float CalculatedRate = 0;

        Cursor c = databaseAdapter.query("date_currency", null, "GUID=?", new String[] { "USD" }, null, null, null);
        if (c.moveToFirst()) {
            int currencyColIndex = c.getColumnIndex("daily_dynamic");
            try {
                USDCurrencyRate = Float.parseFloat(c.getString(currencyColIndex).replace(",", "."));
            } catch (Exception e) {
                USDCurrencyRate = 0;
            }
        }
        c.close();

        c = databaseAdapter.query("date_currency", null, "GUID=?", new String[] { "EUR" }, null, null, null);
        if (c.moveToFirst()) {
            int currencyColIndex = c.getColumnIndex("daily_dynamic");
            try {
                EURCurrencyRate = Float.parseFloat(c.getString(currencyColIndex).replace(",", "."));
            } catch (Exception e) {
                EURCurrencyRate = 0;
            }
        }

        try {
            float FirstRate = USDCurrencyRate * Float.parseFloat(sp_default.getString("usd_basket_count", "0,55").replace(",", "."));
            float SecondRate = EURCurrencyRate * Float.parseFloat(sp_default.getString("eur_basket_count", "0,45").replace(",", "."));
            CalculatedRate = FirstRate + SecondRate;
        } catch (Exception e){
            // A basket weight that is not a number leaves the stored basket as it was.
            c.close();
            return;
        }
        c.close();
        String final_rate = String.valueOf(new BigDecimal(CalculatedRate).setScale(4, BigDecimal.ROUND_HALF_EVEN)).replace(".", ",");

        ContentValues cv = new ContentValues();
        cv.put("GUID", "BCB");
        // As with R00000, only a result above zero gets an explicit plus sign before being
        // written.
        if (CalculatedRate > 0) {
            cv.put("daily_dynamic", "+" + final_rate);
        } else {
            cv.put("daily_dynamic", final_rate);
        }
        if (!real) {
            cv.put("daily_dynamic_date", "01.01.1900");
        } else {
            cv.put("daily_dynamic_date", date);
        }

        c = databaseAdapter.query("date_currency", null, "GUID=?", new String[] { "BCB" }, null, null, null);
        if (c.moveToFirst()) {
            databaseAdapter.update("date_currency", cv, "GUID=?", new String[] { "BCB" });
        } else {
            databaseAdapter.insert("date_currency", null, cv);
        }
        c.close();
    }

    /**
     * The date column is always set to today's date formatted as dd.MM.yyyy by DateAdapter, while
     * real_date and the rate come from the caller; the EUR row is then upserted.
     */
    public static void RecordEuroRate(String real_date, DatabaseAdapter databaseAdapter, String currency) {
        String date = DateAdapter.GetCurrentDateInFormat("dd.MM.yyyy");
        ContentValues cv = new ContentValues();
        cv.put("GUID", "EUR");
        cv.put("date", date);
        cv.put("real_date", real_date);
        cv.put("currency", currency);

        Cursor c = databaseAdapter.query("date_currency", null, "GUID=?", new String[] { "EUR" }, null, null, null);
        if (c.moveToFirst()) {
            databaseAdapter.update("date_currency", cv, "GUID=?", new String[] { "EUR" });
        } else {
            databaseAdapter.insert("date_currency", null, cv);
        }
        c.close();
    }

    /**
     * Updates the EUR row's daily change only if that row already exists; with no row nothing is
     * written or inserted. The change is measured against the rate the row holds when this runs,
     * so if the row already contains the new rate the result is 0,0000.
     */
    public static void RecordEuroDailyDynamic(String date, DatabaseAdapter databaseAdapter, String currencyRate, boolean real) {
        Cursor c = databaseAdapter.query("date_currency", null, "GUID=?", new String[] { "EUR" }, null, null, null);
        if (c.moveToFirst()) {
            ContentValues cv = new ContentValues();
            cv.put("GUID", "EUR");
            if (!real) {
                cv.put("daily_dynamic_date", "01.01.1900");
                cv.put("daily_dynamic", "0,0000");
            } else {
                int realDateColIndex = c.getColumnIndex("real_date");
                int currencyColIndex = c.getColumnIndex("currency");
                int dailyDynamicDateColIndex = c.getColumnIndex("daily_dynamic_date");

                String real_date = c.getString(realDateColIndex);
                String old_rate = c.getString(currencyColIndex);
                String old_daily_dynamic_date = c.getString(dailyDynamicDateColIndex);

                cv.put("daily_dynamic_date", date);
                // The change is recalculated only once per date value: when date equals the stored
                // daily_dynamic_date, only the date column is rewritten and the previous
                // daily_dynamic stays.
                if (!date.equals(old_daily_dynamic_date)) {
                    // A real change is computed only when the row's stored real_date matches the
                    // given date; otherwise a zero change is stored for the new date.
                    if (real_date.equals(date)) {
                        // european_cb is passed so the tenfold jump rule in CalcDailyDynamic
                        // applies; the result is rounded half-even to four places and written with
                        // a comma and, if positive, a plus sign.
                        float euro_daily_dynamic = CalcDailyDynamic(old_rate, currencyRate, "european_cb");
                        if (euro_daily_dynamic > 0) {
                            cv.put("daily_dynamic", "+" + String.valueOf(new BigDecimal(euro_daily_dynamic).setScale(4, BigDecimal.ROUND_HALF_EVEN)).replace(".", ","));
                        } else {
                            cv.put("daily_dynamic", String.valueOf(new BigDecimal(euro_daily_dynamic).setScale(4, BigDecimal.ROUND_HALF_EVEN)).replace(".", ","));
                        }
                    } else {
                        cv.put("daily_dynamic", "0,0000");
                    }
                }
            }
            databaseAdapter.update("date_currency", cv, "GUID=?", new String[] { "EUR" });
        }
        c.close();
    }

    /**
     * Upserts one EUR history point for the day containing Time, keyed by the day's start as in
     * RecordRateDynamic; the stored value is the currency argument.
     */
    public static void RecordEuroDynamic(long Time, String rate, DatabaseAdapter databaseAdapter, String currency) {
        ContentValues cv = new ContentValues();
        cv.put("GUID", "EUR");
        cv.put("date", String.valueOf(DateAdapter.GetBeginningOfTheDate(Time)));
        cv.put("currency", currency);

        Cursor c = databaseAdapter.query("dynamic_currency", null, "GUID=? and date between ? and ?", new String[] { "EUR", String.valueOf(DateAdapter.GetBeginningOfTheDate(Time)), String.valueOf(DateAdapter.GetEndingOfTheDate(Time)) }, null, null, null);
        if (c.moveToFirst()) {
            databaseAdapter.update("dynamic_currency", cv, "GUID=? and date between ? and ?", new String[] { "EUR", String.valueOf(DateAdapter.GetBeginningOfTheDate(Time)), String.valueOf(DateAdapter.GetEndingOfTheDate(Time)) });
        } else {
            databaseAdapter.insert("dynamic_currency", null, cv);
        }
        c.close();
    }

    /**
     * Pads a comma-decimal rate to at least two fractional digits: 12 becomes 12,00 and 12,5
     * becomes 12,50, while 12,50 or 12,5000 are returned unchanged.
     */
    public static String AddDecimalZeroIfNeeded(String currency_rate) {
        int decimal_point_index = currency_rate.indexOf(",");
        if (decimal_point_index == -1) {
            currency_rate += ",00";
        } else {
            String parts = currency_rate.substring(decimal_point_index + 1, currency_rate.length());
            // Only a single digit after the comma is padded, so a trailing comma with nothing
            // after it, as in 12, leaves the string as it is.
            if (parts.length() == 1) {
                currency_rate += "0";
            }
        }
        return currency_rate;
    }
}
