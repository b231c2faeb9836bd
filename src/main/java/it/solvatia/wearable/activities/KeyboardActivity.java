/*
 * An on-screen keyboard for the watch. Key buttons append their labels to a text view, the delete
 * button drops the last character, and save returns the typed text to the caller. The caller's
 * request code, read from the launch intent, goes back as the result code, which is how
 * WearSettingActivity knows which field the text belongs to.
 */
package it.solvatia.wearable.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import it.solvatia.R;

public class KeyboardActivity extends AppCompatActivity {
    private TextView txtText;
    /**
     * Kept from onCreate so that onsaveClick can read the request code again when building the
     * result.
     */
    private Intent intentRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_keyboard);
        //get intent
        intentRequest = getIntent();
        //get the string request
        intentRequest.getIntExtra(getString(R.string.keyboard_string_request),0);
        txtText = findViewById(R.id.txtText);
    }

    /**
     * Called from the layout by each key; the pressed button's label is the text appended, so a
     * key labelled "7" turns "19" into "197".
     */
    public void addText(View v)
    {
        String oldText = txtText.getText().toString();
        oldText = oldText + ((Button)v).getText().toString();
        txtText.setText(oldText);
    }

    public void deleteText(View v)
    {
        String oldText = txtText.getText().toString();
        // On empty text there is nothing to remove, which also keeps substring from getting an end
        // index of -1.
        if(oldText.length() > 0)
        {
            txtText.setText(oldText.substring(0,oldText.length()-1));
        }
    }

    public void back(View v)
    {
        // Result code 31 matches none of the codes WearSettingActivity switches on, so leaving
        // this way changes no field there.
        setResult(31);
        this.finish();
    }

    /**
     * If the launch intent carried no request code, 0 goes back as the result code, which the
     * settings screen also ignores.
     */
    public void onsaveClick(View v)
    {
        //create new intent
        Intent result = new Intent(this,KeyboardActivity.class);
        //set the result with a bundle string
        result.putExtra(getString(R.string.keyboard_string_edit),txtText.getText().toString());
        //set the result and send it
        setResult(intentRequest.getIntExtra(getString(R.string.keyboard_string_request),0),result);
        //finally close the activity
        this.finish();
    }
}
