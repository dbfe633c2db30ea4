/*
 * Lets the user pick one of four drawer headers with radio buttons, preselecting the one stored
 * under menu_drawer_header in the default preferences. A tap on any button saves the matching key
 * ("header", "header1", "header2" or "header3"), returns it in the "header" extra with
 * RESULT_FIRST_USER, and closes. Leaving any other way returns RESULT_CANCELED.
 */
package ru.telroria.currency;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.RadioButton;

public class SelectDrawerHeaderActivity extends Activity implements View.OnClickListener
{
    RadioButton radio_button1;
    RadioButton radio_button2;
    RadioButton radio_button3;
    RadioButton radio_button4;
    SharedPreferences sp_default;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        sp_default=PreferenceManager.getDefaultSharedPreferences(this);

        // Only "white" selects the light theme here. It is set before super.onCreate so that the
        // views use it.
        if(sp_default.getString("app_theme", "black").equals("white")) {
            setTheme(R.style.DialogLight);
        }
        
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_drawer_header);
        // This is the default result, so backing out reports that nothing was chosen.
        setResult(RESULT_CANCELED); 
        
        radio_button1=(RadioButton)findViewById(R.id.radioButton1);
        radio_button2=(RadioButton)findViewById(R.id.radioButton2);
        radio_button3=(RadioButton)findViewById(R.id.radioButton3);
        radio_button4=(RadioButton)findViewById(R.id.radioButton4);

        // A missing key counts as "header". A stored value outside the four keys leaves every
        // button unchecked.
        if(sp_default.getString("menu_drawer_header", "header").equals("header"))
        {
            radio_button1.setChecked(true);
        }else if(sp_default.getString("menu_drawer_header", "header").equals("header1"))
        {
            radio_button2.setChecked(true);
        }else if(sp_default.getString("menu_drawer_header", "header").equals("header2"))
        {
            radio_button3.setChecked(true);
        }else if(sp_default.getString("menu_drawer_header", "header").equals("header3"))
        {
            radio_button4.setChecked(true);
        }
        
        radio_button1.setOnClickListener(this);
        radio_button2.setOnClickListener(this);
        radio_button3.setOnClickListener(this);
        radio_button4.setOnClickListener(this);
    }
    
    public void onClick(View v) 
    {
        // radioButton1, or any id the switch does not match, keeps the "header" key.
        String key="header";
        Intent intent=new Intent();
        
        switch(v.getId())
        {
            case R.id.radioButton2:
                key="header1";
            break;
            
            case R.id.radioButton3:
                key="header2";
            break;
            
            case R.id.radioButton4:
                key="header3";
            break;
        }
        
        // commit writes synchronously, so the new key is already saved when the caller handles the
        // result.
        sp_default.edit().putString("menu_drawer_header", key).commit();

        intent.putExtra("header", key);
        setResult(RESULT_FIRST_USER, intent);
        finish();
    }
}
