/*
 * Home dashboard that routes button taps to the reader, RSS and social activities. On creation it
 * checks whether this app's SoftKeyboard input method is enabled. If it is not, it shows a notice
 * dialog unless the user has opted out. The dialog's checkbox writes that opt-out to this
 * activity's private preferences, and onCreate reads it back on later launches.
 */
package soltedor.products.arabic;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.ads.AdView;

import java.util.List;

import soltedor.products.arabic.keyboard.SoftKeyboard;

public class MainActivity extends Activity {
	
    /**
     * Dialog id passed to showDialog and matched in onCreateDialog.
     */
    private final int ENABLE_KEYBOARD_DIALOG = 0;
   
    /**
     * Preference key whose value true, the default when unset, means the notice should be shown
     * again. It is stored as the inverse of the checkbox.
     */
    private final String ENABLE_KEYBORAD_PREFS = "show_again";
    private AdView adView;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);
   
        if ( ! checkIfKeyboardEnabled()) {
        	// Show notification that the soft keyboard is not enabled
        	boolean showAgain = getPreferences(MODE_PRIVATE).getBoolean(ENABLE_KEYBORAD_PREFS, true);
        	// showDialog builds the dialog through onCreateDialog the first time this id is used,
        	// and then reuses it.
        	if (showAgain)
        		showDialog(ENABLE_KEYBOARD_DIALOG);
        }
        
        Log.w("test", "in home activity");
    }
    
    /**
     * Maps each dashboard view id to its activity; other ids do nothing. FLAG_ACTIVITY_CLEAR_TOP
     * brings back an instance already in the task by clearing the activities above it, rather than
     * stacking a second copy.
     */
    public void onDashClick(View v){
    	switch (v.getId()) {
		case R.id.home_all_smss:
			Intent intent = new Intent(this, SMSReaderActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;
			
		case R.id.home_free_text:
			intent = new Intent(this, FreeTextReader.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;

		case R.id.home_rss:
			intent = new Intent(this, RSSHomeActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;
			
		case R.id.home_twitter:
			intent = new Intent(this, TwitterActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;
			
		case R.id.home_facebook:
			intent = new Intent(this, FacebookActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;

		default:
			break;
		}
    	
    }
    
    public void setTitleFromActivityLabel (int textViewId)
    {
        TextView tv = (TextView) findViewById (textViewId);
        if (tv != null) tv.setText(getTitle());
    }
    
    private boolean checkIfKeyboardEnabled () {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        List<InputMethodInfo> mInputMethodProperties = inputMethodManager.getEnabledInputMethodList();
        for (InputMethodInfo imi : mInputMethodProperties) {
            String id = imi.getServiceName();
            // Only the service class name is compared with SoftKeyboard's fully qualified name. An
            // enabled method whose service has that name counts as this keyboard.
            if (SoftKeyboard.class.getName().equals(id))
                return true;   
        }
           return false;
    }

    
    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog d;
    	switch (id) {
		case ENABLE_KEYBOARD_DIALOG:
			LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.enable_keyboard_notify_dialog, null);
			
			LinearLayout ll = (LinearLayout) layout.findViewById(R.id.enable_keyboard_check_layout);
			final CheckBox cb = (CheckBox) layout.findViewById(R.id.enable_keyboard_notify_checkbox);
			
			// Tapping anywhere in the row toggles the checkbox, which in turn fires the listener
			// that saves the preference.
			ll.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					cb.setChecked( !cb.isChecked() );
				}
			});
			

			cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					SharedPreferences prefs = getPreferences(MODE_PRIVATE);

					SharedPreferences.Editor editor = prefs.edit();
		            // A checked box means "don't show again", so false is stored. commit writes
		            // synchronously before returning.
		            editor.putBoolean(ENABLE_KEYBORAD_PREFS, !isChecked);
		            editor.commit();
					
				}
			});
			
			// Now create the alert dialog
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(layout);
			d = builder.create();
			break;

		default:
			// Any other id falls back to the Activity default.
			d = super.onCreateDialog(id);
			break;
		}
    	
    	return d;
    }
    
}
