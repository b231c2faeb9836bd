/*
 * Settings screen for the server IP, server port and client port, kept through PreferenceHelper.
 * Tapping a field opens KeyboardActivity with a request code naming that field. The keyboard sends
 * the code back as the result code, and onActivityResult writes the typed text into the matching
 * field. Save checks that no field is empty and that both ports parse as integers before storing
 * and closing.
 */
package it.solvatia.wearable.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import it.solvatia.R;
import it.solvatia.sharedlibraries.helpers.ApplicationHelper;
import it.solvatia.sharedlibraries.helpers.PreferenceHelper;

public class WearSettingActivity extends AppCompatActivity {
    //keyboard request codes, returned by KeyboardActivity as result code
    private static final int KEYBOARD_SERVERIP_REQUEST = 35;
    /**
     * Codes 35 to 37 must stay distinct from one another and from 31, the code the keyboard
     * returns from its back button.
     */
    private static final int KEYBOARD_SERVERPORT_REQUEST = 36;
    private static final int KEYBOARD_CLIENTPORT_REQUEST = 37;

    private EditText txtServerIp;
    private EditText txtServerPort;
    private EditText txtClientPort;
    /**
     * Created in onCreate, it supplies the values shown at start and stores them again in
     * onSaveClick.
     */
    PreferenceHelper preferenceHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wear_setting);
        txtServerIp = findViewById(R.id.txtServerIpSettings);
        txtServerPort = findViewById(R.id.txtServerPortSettings);
        txtClientPort = findViewById(R.id.txtClientPortSettings);
        preferenceHelper = new PreferenceHelper(this);
        txtServerIp.setText(preferenceHelper.getServerIp());
        // Ports are stored as numbers and shown as decimal text, so 8080 becomes "8080".
        txtServerPort.setText(String.valueOf(preferenceHelper.getServerPort()));
        txtClientPort.setText(String.valueOf(preferenceHelper.getClientPort()));
    }

    public void onSettingsBack(View v)
    {
        this.finish();
    }

    public void onSaveClick(View v)
    {
        // Any empty field stops the save with a message; text of only spaces counts as not empty
        // here.
        if(txtServerPort.getText().toString().isEmpty() || txtServerIp.getText().toString().isEmpty() || txtClientPort.getText().toString().isEmpty())
        {
            ApplicationHelper.showApplicationToast(this,getString(R.string.error_fields_empty),Toast.LENGTH_SHORT);
        }
        else {
            try {
                //save
                preferenceHelper.setServerIp(txtServerIp.getText().toString());
                // parseInt accepts "8080" but throws NumberFormatException on text like "80.80"
                // or on values outside int range; the screen then stays open with a message.
                preferenceHelper.setServerPort(Integer.parseInt(txtServerPort.getText().toString()));
                // If the server port parses but this one does not, the IP and the server port are
                // already stored when the error is shown.
                preferenceHelper.setClientPort(Integer.parseInt(txtClientPort.getText().toString()));
                this.finish();
            } catch (NumberFormatException e) {
                ApplicationHelper.showApplicationToast(this,getString(R.string.error_invalid_port),Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * Compares the tapped view with each field looked up by id; any view that is neither the IP
     * nor the server port field gets the client port code.
     */
    public void startKeyboard(View v)
    {
        //get the string request
        Intent intent = new Intent(this,KeyboardActivity.class);
        //check string requets
        if(v.equals(findViewById(R.id.txtServerIpSettings)))
        {
            intent.putExtra(getString(R.string.keyboard_string_request),KEYBOARD_SERVERIP_REQUEST);
        }
        else if(v.equals(findViewById(R.id.txtServerPortSettings)))
        {
            intent.putExtra(getString(R.string.keyboard_string_request),KEYBOARD_SERVERPORT_REQUEST);
        }
        else{
            intent.putExtra(getString(R.string.keyboard_string_request),KEYBOARD_CLIENTPORT_REQUEST);
        }

        //start activity
        this.startActivityForResult(intent,32);
    }

    //get result
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Branches on the result code, not on the request code, which is always 32 here. Only 35
        // to 37 choose a field; any other code, such as 31 from the keyboard's back button,
        // changes nothing.
        switch(resultCode)
        {
            case KEYBOARD_SERVERIP_REQUEST:
                txtServerIp.setText(data.getStringExtra(getString(R.string.keyboard_string_edit)));
                break;
            case KEYBOARD_SERVERPORT_REQUEST:
                txtServerPort.setText(data.getStringExtra(getString(R.string.keyboard_string_edit)));
                break;
            case KEYBOARD_CLIENTPORT_REQUEST:
                txtClientPort.setText(data.getStringExtra(getString(R.string.keyboard_string_edit)));
                break;
        }
    }
}
