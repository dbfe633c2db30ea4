/*
 * Builds one map per library from three parallel string-array resources and shows them in a
 * LibraryListRecyclerViewAdapter that fills the screen.
 */
package ru.telroria.currency;

import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Lists the open-source libraries the app is built with; a tap opens the library's page.
 */
public class LibrariesActivity extends CurrencyActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] names = getResources().getStringArray(R.array.library_names);
        String[] descriptions = getResources().getStringArray(R.array.library_descriptions);
        String[] urls = getResources().getStringArray(R.array.library_urls);
        ArrayList<Map<String, Object>> data = new ArrayList<>();
        // The arrays are read at the same index and names sets the count, so descriptions and urls
        // need at least as many entries or an ArrayIndexOutOfBoundsException follows.
        for (int i = 0; i < names.length; i++) {
            Map<String, Object> m = new HashMap<>();
            m.put("library_name", names[i]);
            m.put("library_description", descriptions[i]);
            m.put("library_url", urls[i]);
            data.add(m);
        }
        LibraryListRecyclerViewAdapter adapter = new LibraryListRecyclerViewAdapter(this, data);
        adapter.SetClickListener((view, position) -> { });
        // Created in code and set as the whole content view, with no layout file.
        RecyclerView list = new RecyclerView(this);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
        setContentView(list);
    }
}
