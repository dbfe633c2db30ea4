/*
 * Shows the diagram period names from pref_diagram_default_period as a list, each row with a
 * calendar icon, and returns the tapped row's index to the caller as the activity result code.
 * Closing without a tap leaves RESULT_OK, which is -1 and so never equals an index.
 */
package ru.telroria.currency;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SelectDiagramPeriodActivity extends AppCompatActivity{
    
    ListView lvMain;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        SharedPreferences sp_default=PreferenceManager.getDefaultSharedPreferences(this);

        // This must come before setContentView. The theme is also chosen before super.onCreate, so
        // the window and the views built after it use that theme.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        String theme = sp_default.getString("app_theme", "black");
        // Both "white" and "auto" pick the light dialog theme. Any other value, including the
        // "black" default, keeps the activity's own theme.
        if(theme.equals("white")||theme.equals("auto")) {
            setTheme(R.style.DialogLight);
        }

        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_select_list_item);
		lvMain = (ListView) findViewById(R.id.listView1);
		
		String[] period=getResources().getStringArray(R.array.pref_diagram_default_period);
        ArrayList<Map<String, Object>> arrayList=new ArrayList<Map<String,Object>>(period.length);
		Map<String, Object> map;
		
		for (int i = 0; i < period.length; i++) {
			map = new HashMap<String, Object>();
			
			map.put("name", period[i]);
			map.put("image", R.drawable.ic_action_go_to_today);
			
			// The light icon replaces the dark one under the same light-theme rule used for the
			// dialog theme.
			if(theme.equals("white")||theme.equals("auto")) {
			    map.put("image", R.drawable.ic_action_go_to_today_light);
            }
			
			arrayList.add(map);
		}
		
		String[] from = {"name", "image"};
		int[] to = {R.id.textListView1, R.id.Image1};
		// SimpleAdapter binds each map's "name" to the text view and its Integer "image", taken as
		// a drawable resource id, to the image view.
		SimpleAdapter simpleAdapter = new SimpleAdapter(this, arrayList, R.layout.dropdown_period_item, from, to);
		lvMain.setAdapter(simpleAdapter);
		
        setResult(RESULT_OK);
		
		lvMain.setOnItemClickListener(new AdapterView.OnItemClickListener() {            
			public void onItemClick(AdapterView<?> a, View view, int position, long id) {
				// The result code is the row index in array order, e.g. 0 for the first period and
				// 1 for the second.
				setResult(position);
				finish();
			}
        });
    }
}
