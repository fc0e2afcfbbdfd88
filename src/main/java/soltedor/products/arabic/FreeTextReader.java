/*
 * Lets the user type text and, on the show button, replaces the field's contents with the result
 * of StringUtil.adjustArabicText, applying both the returned text and its gravity. The input field
 * is drawn with the bundled Arabic font, loaded once in onCreate.
 */
package soltedor.products.arabic;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import soltedor.products.util.StringUtil;
import soltedor.products.util.Text;

public class FreeTextReader extends Activity {


    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        setTitleFromActivityLabel(R.id.title_bar_text);

        Button showButton = (Button) findViewById(R.id.showBtn);
        showButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText et = (EditText)findViewById(R.id.inputText);
                String input = et.getText().toString();

                // The result carries both the adjusted text and the gravity the field should use.
                Text output = StringUtil.adjustArabicText(input);
                // The field is overwritten, so pressing the button again adjusts the already
                // adjusted text.
                et.setText(output.text);
                et.setGravity(output.gravity);
            }
        });

        // Loaded from the app's assets; the field keeps this font across button presses.
        Typeface face = Typeface.createFromAsset(getAssets(), "fonts/arabic.ttf");
        EditText et = (EditText)findViewById(R.id.inputText);
        et.setTypeface(face);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Should be called with title bar
     * @param textViewId The TextView to set the Activity Label to
     */
    public void setTitleFromActivityLabel (int textViewId)
    {
        TextView tv = (TextView) findViewById (textViewId);
        // Layouts without the title view are left unchanged.
        if (tv != null) tv.setText (getTitle ());
    }

    public void onHomeClick(View v){
        Intent intent = new Intent(this, MainActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP brings an existing MainActivity forward and finishes the
        // activities above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
}
