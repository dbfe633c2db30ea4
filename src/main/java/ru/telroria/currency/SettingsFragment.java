/*
 * Builds the main settings screen from R.xml.preferences and wires its items. These include
 * summaries that follow stored values, confirmation and editor dialogs for import and for the USD
 * and EUR basket weights, a feedback mail, a store link, a ringtone picker for the notification
 * sound, and navigation to four sub-screens swapped into R.id.conteiner. onCreate keeps the host
 * activity, its base context and the default SharedPreferences in static fields, and every later
 * listener and dialog reads them from there. Several editors write SharedPreferences directly
 * instead of through the preference, so each of those paths sets the affected summary itself.
 */
package ru.telroria.currency;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;

import java.util.Locale;

public class SettingsFragment extends PreferenceFragmentCompat{
	
	/**
	 * These are static, so all instances and their listeners share whatever the most recently
	 * created fragment stored. They are set at the start of onCreate, before any listener can read
	 * them.
	 */
	static Activity activity;
	static Context context;
	static SharedPreferences sp_default;
	/**
	 * Tint for the warning icons that the dialogs build with IconicsDrawable.
	 */
	static int icon_color=Color.LTGRAY;
    
	/**
	 * These are kept as fields so that the basket dialogs, the picker result and the sound summary
	 * helper can update their summaries after onCreate.
	 */
	Preference eur_basket_count;
	Preference usd_basket_count;
	Preference feedback;
	Preference rate_app;
	Preference notification_sound;
	
	/**
	 * Shared change listener that turns a stored value into a summary. It runs whenever a bound
	 * preference changes, and bindPreferenceSummaryToValue also calls it once with the current
	 * value. Returning true lets the change be saved.
	 */
	private Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener(){
            
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            	
            if(preference instanceof ListPreference)
            {
                String stringValue = value.toString();

				ListPreference listPreference = (ListPreference)preference;
				// findIndexOfValue gives -1 for a value that is not among the entry values, and
				// the summary is then cleared.
				int prefIndex = listPreference.findIndexOfValue(stringValue);
				
				preference.setSummary(prefIndex >= 0 ? listPreference.getEntries()[prefIndex] : null);
            }
		    
			if(preference.getKey().equals("usd_basket_count")||preference.getKey().equals("eur_basket_count"))
            {
                String stringValue = value.toString();
                
                // An empty value, such as a key never saved, shows the default weight: "" becomes
                // "0.55" for USD or "0.45" for EUR, and then "0,55" or "0,45" after the swap
                // below.
                if(stringValue.length() == 0)
                {
                    if(preference.getKey().equals("usd_basket_count"))
                    {
                        stringValue = "0.55";
                    }else{
                        stringValue = "0.45";
                    }
                }
                
                // Summaries use a comma as the decimal separator, the same form the basket dialogs
                // store.
                preference.setSummary(stringValue.replace(".", ","));
            }
            
            if(preference.getKey().equals("notification_sound")) {
                // Uri.parse("") gives an empty URI, which setNotificationSoundSummary shows as
                // silent.
                setNotificationSoundSummary(Uri.parse(value.toString()));
            }
            
            return true;
        }
    };

	/**
	 * Left empty, because the preference XML is loaded in onCreate instead.
	 */
	public void onCreatePreferences(Bundle bundle, String rootKey) {

    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		
		// The fragment must already be attached, since getActivity is used straight away to fill
		// the static fields.
		activity=this.getActivity();
		context=activity.getBaseContext();
        
        sp_default=PreferenceManager.getDefaultSharedPreferences(context);
		
		// super.onCreate sets up the preference manager, so addPreferencesFromResource can only
		// follow it.
		super.onCreate(savedInstanceState);
		
		// A stored "default" is replaced by CurrencyApplication.default_lang, while another code
		// such as "en" is passed as it is. The locale is applied before the preference XML is
		// inflated.
		String lang=sp_default.getString("app_language", "default");
        if(lang.equals("default"))
        {
            lang=CurrencyApplication.default_lang;
        }
            
        CurrencyApplication.SetLocale(activity, new Locale(lang));
        
		addPreferencesFromResource(R.xml.preferences);
		
		Preference pref_import_data=findPreference("pref_import_data");
		// Import asks for confirmation first. Returning false lets the click go on to
		// onPreferenceTreeClick.
		pref_import_data.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) 
			{
				ShowAlertDialog(2);
				
				return false;
			}
		});
        
        feedback=findPreference("feedback");
        feedback.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                
                try
                {
                    // The recipient and subject are filled in, and the body is left empty for the
                    // user.
                    Intent Email = new Intent(Intent.ACTION_SEND);
                    Email.setType("text/plain");
                    Email.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
                    Email.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
                    Email.putExtra(android.content.Intent.EXTRA_TEXT, "");
                    // The chooser lets the user pick a mail app. Any exception from starting it is
                    // only printed, so the settings screen stays open.
                    startActivity(Intent.createChooser(Email, getResources().getString(R.string.text_choise_app_to_send_email)));

                }catch(Exception e)
                {
                    e.printStackTrace();
                }
                
                return true;
            }
        });
        
        rate_app=findPreference("rate_app");
        rate_app.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                
	            try
	            {
	                Intent intent = new Intent();
	                intent.setAction(Intent.ACTION_VIEW);
	                // Opens the store page for this package. If no app handles the market scheme,
	                // startActivity throws and the catch only logs it.
	                intent.setData(Uri.parse("market://details?id=ru.telroria.currency"));
	                startActivity(intent);
	                
	            }catch(Exception e)
	            {
	                e.printStackTrace();
	            }
                
                return true;
            }
        });
		
		usd_basket_count=findPreference("usd_basket_count");
		usd_basket_count.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) 
			{
				// The USD basket weight editor is dialog case 3.
				ShowAlertDialog(3);
				
				return false;
			}
		});
		
		eur_basket_count=findPreference("eur_basket_count");
		eur_basket_count.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) 
			{
				// The EUR basket weight editor is dialog case 4.
				ShowAlertDialog(4);
				
				return true;
			}
		});
		
		Preference tomorrow_rate=findPreference("tomorrow_rate");
		tomorrow_rate.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) 
			{
				// Warns only when tomorrow_rate is stored as true while daily_dynamic is false,
				// where a missing daily_dynamic counts as true. The OK button only closes the
				// dialog, and returning false leaves the click to the normal handling.
				if(sp_default.getBoolean("tomorrow_rate", false)&&!sp_default.getBoolean("daily_dynamic", true))
			    {
			        AlertDialog.Builder builder=new AlertDialog.Builder(activity);
			        builder.setIcon(new IconicsDrawable(context, FontAwesome.Icon.faw_exclamation_triangle).color(icon_color).actionBar());
                    builder.setMessage(context.getResources().getString(R.string.toast_set_tomorrow_rate));  
                    builder.setTitle(context.getResources().getString(R.string.title_attention));  
                    builder.setPositiveButton(context.getResources().getString(R.string.action_OK), new DialogInterface.OnClickListener() {  
                         public void onClick(DialogInterface dialog, int which) {  
                             
                         }  
                    });   
	                builder.show();
			    }
				
				return false;
			}
		});
		
        Preference interface_widgets=findPreference("interface_widgets");
        interface_widgets.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Replaces this screen in R.id.conteiner with the widget settings under a slide
                // animation, tagged "interface_widgets", then sets the activity title to match.
                // The next three listeners do the same for their own sub-screens.
                getFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left).replace(R.id.conteiner, new SettingsFragmentInterfaceWidgets(), "interface_widgets").commit();
                activity.setTitle(getResources().getString(R.string.pref_interface_widgets));
                
                return false;
            }
        });
        
        Preference rate_dynamic=findPreference("rate_dynamic");
        rate_dynamic.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                getFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left).replace(R.id.conteiner, new SettingsFragmentRateDynamic(), "rate_dynamic").commit();
                activity.setTitle(getResources().getString(R.string.pref_rate_dynamic));
                
                return false;
            }
        });
        
        Preference auto_update=findPreference("auto_update");
        auto_update.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                getFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left).replace(R.id.conteiner, new SettingsFragmentAutoUpdate(), "auto_update").commit();
                activity.setTitle(getResources().getString(R.string.pref_auto_update));
                
                return false;
            }
        });
        
        Preference rate_in_notification=findPreference("rate_in_notification");
		rate_in_notification.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					getFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left).replace(R.id.conteiner, new SettingsFragmentRateInNotification(), "rate_in_notification").commit();
					activity.setTitle(getResources().getString(R.string.pref_rate_in_notification));

					return false;
				}
			});
        
        notification_sound=findPreference("notification_sound");
        
        // Binding runs the summary listener once with the stored string. If the key was never
        // saved, that string is "", which reads as silent.
        bindPreferenceSummaryToValue(notification_sound);
        
        // The summary is computed again, with the system default notification URI used for a
        // missing key. An unsaved key therefore ends up showing the default-sound text, while a
        // stored "" still shows silent.
        String default_value=Settings.System.DEFAULT_NOTIFICATION_URI.toString();
        Uri notification_sound_uri=Uri.parse(sp_default.getString("notification_sound", default_value));
        setNotificationSoundSummary(notification_sound_uri);
        
        // Both basket weights start with their comma summary, or with the default weight if unset.
        bindPreferenceSummaryToValue(usd_basket_count);
        bindPreferenceSummaryToValue(eur_basket_count);
        
		Preference use_currency_basket=findPreference("use_currency_basket");
        // Change listeners run before the value is saved, so SettingsHelper receives the new value
        // as an argument while sp_default still holds the old one.
        use_currency_basket.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object value) {
					SettingsHelper.AddDeleteBiCurrencyBasket(preference, value, activity, context);
					
					return true;
				}
			});
		
        Preference use_oil=findPreference("use_oil");
        // The starting icon comes from MainActivity.GetFlag for "OIL". The oil_icon listener below
        // replaces it when the choice changes.
        use_oil.setIcon(MainActivity.GetFlag("OIL", context));
        use_oil.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

		        @Override
                public boolean onPreferenceChange(Preference preference, Object value) {
			        SettingsHelper.AddDeleteOil(value, activity, context);

			        return true;
                }
		    });
        
        final Preference oil_icon=findPreference("oil_icon");
        final String[] oil_icon_entries=getResources().getStringArray(R.array.pref_oil_icon);
        // The stored value is an index string into pref_oil_icon, with "0" as the default. For
        // example, "1" shows the second entry. It has to parse as an int within the array.
        oil_icon.setSummary(oil_icon_entries[Integer.valueOf(sp_default.getString(oil_icon.getKey(), "0"))]);
        oil_icon.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

				@Override
				public boolean onPreferenceChange(Preference preference, Object value) {
					// "0" picks the oil mipmap and any other value the ic_oil drawable, so the
					// use_oil row changes at once without a reload.
					use_oil.setIcon(value.equals("0") ? R.mipmap.oil : R.drawable.ic_oil);
					oil_icon.setSummary(oil_icon_entries[Integer.valueOf(value.toString())]);
					
					// The snackbar's OK action has an empty handler, so tapping it only dismisses
					// the message.
					Snackbar snackbar=Snackbar.make(getView(), context.getResources().getString(R.string.toast_oil_icon_changed), Snackbar.LENGTH_LONG);
					snackbar.setAction("OK", new View.OnClickListener() {
							@Override
							public void onClick(View view) {

							}
						}).setActionTextColor(Color.GREEN).show();
					
					return true;
				}
			});
		
		Preference use_bitcoin=findPreference("use_bitcoin");
		// Same pattern as the basket toggle: SettingsHelper gets the new value, then true lets it
		// be saved.
		use_bitcoin.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object value) {
					SettingsHelper.AddDeleteBtc(value, activity, context);
					
					return true;
				}
			});
	}
	
	/**
	 * Builds and shows one dialog chosen by id. 1 deletes stored rate dynamics, 2 imports data,
	 * and 3 and 4 edit the USD and EUR basket weights; any other id shows nothing. It relies on
	 * the static activity and context set in onCreate.
	 */
	public void ShowAlertDialog(int id)
    {
        AlertDialog.Builder builder=new AlertDialog.Builder(activity);
        // Shared by both basket editors to hide the keyboard when either button is pressed.
        final InputMethodManager imm=(InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		
        switch(id)
        {
            case 1:
                builder.setIcon(new IconicsDrawable(context, FontAwesome.Icon.faw_exclamation_triangle).color(icon_color).actionBar());
                builder.setMessage(context.getResources().getString(R.string.question_delete_dynamic_values));  
                builder.setTitle(context.getResources().getString(R.string.title_attention));  
                builder.setPositiveButton(context.getResources().getString(R.string.action_yes), new DialogInterface.OnClickListener() {  
                     public void onClick(DialogInterface dialog, int which) {  
                         // The data is deleted first. Then favourites are checked again, and open
                         // activities and diagram widgets are refreshed so they redraw from what
                         // is left.
                         RatesDiagramAdapter.DeleteAllRateDynamics(activity, getView());
                         MainActivity.isFavoritePresent();
                             
                         MainActivity.RefreshActivitys(activity);
						 CurrencyWidget4x2Diagram.RefreshWidgets(activity);
                    }  
                });   
                builder.setNegativeButton(context.getResources().getString(R.string.action_no), new DialogInterface.OnClickListener() {  
                    public void onClick(DialogInterface dialog, int which) {  
                    }  
                });  
                builder.show();
            break;
            
            case 2:   
                builder.setIcon(new IconicsDrawable(context, FontAwesome.Icon.faw_exclamation_triangle).color(icon_color).actionBar());
                builder.setMessage(context.getResources().getString(R.string.question_import_data));  
                builder.setTitle(context.getResources().getString(R.string.title_attention));  
                builder.setPositiveButton(context.getResources().getString(R.string.action_yes), new DialogInterface.OnClickListener() {  
                    public void onClick(DialogInterface dialog, int which) {  
                        // ImportData reports success as a boolean. The result shows as a green or
                        // red snackbar whose action only dismisses it.
                        if(SettingsHelper.ImportData(context))
					    {
                            Snackbar snackbar=Snackbar.make(getView(), context.getResources().getString(R.string.toast_import_was_successful), Snackbar.LENGTH_LONG);
                            snackbar.setAction(context.getResources().getString(R.string.snack_success), new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                }
                            }).setActionTextColor(Color.GREEN).show();
					    }else{
                            Snackbar snackbar=Snackbar.make(getView(), context.getResources().getString(R.string.toast_import_error), Snackbar.LENGTH_LONG);
                            snackbar.setAction(context.getResources().getString(R.string.snack_error), new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                }
                            }).setActionTextColor(Color.RED).show();
					    }    
                    }  
                });  
                builder.setNegativeButton(context.getResources().getString(R.string.action_no), new DialogInterface.OnClickListener() {  
                    public void onClick(DialogInterface dialog, int which) {  
                    }  
                });  
                builder.show();
            break;
            
            case 3:
                builder.setTitle(context.getResources().getString(R.string.pref_currency_basket));
		        builder.setIcon(R.drawable.usd);
		        View layoutView=activity.getLayoutInflater().inflate(R.layout.dialog_input_value, null);

                final EditText usd_basket_count_edit=(EditText)layoutView.findViewById(R.id.editText1);
				final TextInputLayout text_input_layout=(TextInputLayout)layoutView.findViewById(R.id.textInputLayout1);
				text_input_layout.setHint(getResources().getString(R.string.pref_title_usd_basket_count));
				
                // Phone input brings up a phone-style keypad instead of the full keyboard.
                usd_basket_count_edit.setInputType(InputType.TYPE_CLASS_PHONE);
                usd_basket_count_edit.setImeOptions(EditorInfo.IME_ACTION_DONE);
                
                // Stored weights use a comma, so "0,55" is shown as "0.55", and the cursor is
                // placed at the end of the text.
                usd_basket_count_edit.setText(sp_default.getString("usd_basket_count", "0,55").replace(",", "."));
                usd_basket_count_edit.setSelection(usd_basket_count_edit.length());
                
                builder.setView(layoutView);
                builder.setPositiveButton(context.getResources().getString(R.string.action_OK), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Dots go back to commas before saving, so "0.6" is stored as "0,6";
                            // any text is accepted as typed. The write skips the preference, so
                            // its change listener does not run, and the summary is set from the
                            // saved string here instead.
                            sp_default.edit().putString("usd_basket_count", usd_basket_count_edit.getText().toString().replace(".", ",")).commit();
                            usd_basket_count.setSummary(sp_default.getString("usd_basket_count", "0,55"));
                            imm.hideSoftInputFromWindow(usd_basket_count_edit.getWindowToken(), 0);
                        }
                    });
                builder.setNegativeButton(context.getResources().getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            imm.hideSoftInputFromWindow(usd_basket_count_edit.getWindowToken(), 0);
                        }
                    });
                // The keyboard opens with the dialog's window and closes with it, however the
                // dialog is closed. Each button hides it at once.
                builder.show().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            break;
            
            case 4:
                builder.setTitle(context.getResources().getString(R.string.pref_currency_basket));
		        builder.setIcon(R.drawable.eur);
		        View layoutView2=activity.getLayoutInflater().inflate(R.layout.dialog_input_value, null);

                final EditText eur_basket_count_edit=(EditText)layoutView2.findViewById(R.id.editText1);
				final TextInputLayout textInputLayout1=(TextInputLayout)layoutView2.findViewById(R.id.textInputLayout1);
                
				textInputLayout1.setHint(getResources().getString(R.string.pref_title_eur_basket_count));
				eur_basket_count_edit.setInputType(InputType.TYPE_CLASS_PHONE);
                eur_basket_count_edit.setImeOptions(EditorInfo.IME_ACTION_DONE);
                
                // Same dot-for-comma display as the USD editor, with "0,45" as the default.
                eur_basket_count_edit.setText(sp_default.getString("eur_basket_count", "0,45").replace(",", "."));
                eur_basket_count_edit.setSelection(eur_basket_count_edit.length());
                
                builder.setView(layoutView2);
                builder.setPositiveButton(context.getResources().getString(R.string.action_OK), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Saved with the same dot-to-comma swap, and the summary is set here
                            // because the change listener is bypassed.
                            sp_default.edit().putString("eur_basket_count", eur_basket_count_edit.getText().toString().replace(".", ",")).commit();
                            eur_basket_count.setSummary(sp_default.getString("eur_basket_count", "0,45"));
                            imm.hideSoftInputFromWindow(eur_basket_count_edit.getWindowToken(), 0);
                        }
                    });
                builder.setNegativeButton(context.getResources().getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            imm.hideSoftInputFromWindow(eur_basket_count_edit.getWindowToken(), 0);
                        }
                    });
                // The keyboard is forced visible in the same way as in the USD editor.
                builder.show().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            break;
        }
    }
	
	/**
	 * Attaches the shared summary listener, then runs it once with the stored string, or "" when
	 * the key is absent, so the summary is right on first display. Only string-valued preferences
	 * can be bound this way, since the value is read with getString.
	 */
	private void bindPreferenceSummaryToValue(Preference preference)
    {
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);
        
        sBindPreferenceSummaryToValueListener.onPreferenceChange(
			preference, PreferenceManager
			.getDefaultSharedPreferences(preference.getContext())
			.getString(preference.getKey(), ""));
    }
    
    @Override
    public boolean onPreferenceTreeClick(Preference preference)
    {
        // Handles the sound row itself by opening the system ringtone picker. Every other
        // preference falls through to the default handling.
        if(preference==notification_sound)
        {
            Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
            
            // The picker lists a Default entry, pointing at the system notification sound, as well
            // as a Silent entry.
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, Settings.System.DEFAULT_NOTIFICATION_URI);
            
            String key="notification_sound";
            
            String default_value=Settings.System.DEFAULT_NOTIFICATION_URI.toString();

            String notification_sound_uri=sp_default.getString(key, default_value);
            
            // A stored "" means silent and is passed as a null existing URI so the picker marks
            // Silent. A missing key preselects the system default.
            if(notification_sound_uri.isEmpty())
            {
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Parcelable)null);
            }else{
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(notification_sound_uri));
            }
            
            // Request code 1 is the one onActivityResult checks for.
            startActivityForResult(intent, 1);
            
            return true;
        }
        
        return super.onPreferenceTreeClick(preference);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only the picker's result is handled here, and everything else goes to super.
        if(requestCode==1&&data!=null)
        {
            Uri uri=data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            
            // A null picked URI means Silent was chosen and is stored as "". Either way the write
            // goes straight to sp_default with apply, which skips the change listener, so the
            // summary is updated here.
            if(uri!=null)
            {
                sp_default.edit().putString("notification_sound", uri.toString()).apply();
                
                setNotificationSoundSummary(uri);
            }else{
                sp_default.edit().putString("notification_sound", "").apply();
                notification_sound.setSummary(getResources().getString(R.string.silent));
            }
        }else{
            super.onActivityResult(requestCode, resultCode, data);
        }
        
    }
    
    /**
     * Turns a sound URI into a summary. Any of the three system default URIs (notification,
     * ringtone, alarm) shows the default-sound text and "" shows silent. Any other URI shows the
     * ringtone's title, or silent if RingtoneManager cannot load it.
     */
    private void setNotificationSoundSummary(Uri uri)
    {
        String uri_str=uri.toString();
        
        if(uri_str.equals(Settings.System.DEFAULT_NOTIFICATION_URI.toString())||uri_str.equals(Settings.System.DEFAULT_RINGTONE_URI.toString())||uri_str.equals(Settings.System.DEFAULT_ALARM_ALERT_URI.toString()))
        {
            notification_sound.setSummary(getResources().getString(R.string.default_sound_summary));
        }else{
            if(uri_str.isEmpty())
            {
                notification_sound.setSummary(getResources().getString(R.string.silent));
            }else{
                Ringtone r=RingtoneManager.getRingtone(activity, uri);
                
                if(r!=null)
                {
                    notification_sound.setSummary(r.getTitle(activity));
                }else{
                    notification_sound.setSummary(getResources().getString(R.string.silent));
                }
            }
        }
    }

}
