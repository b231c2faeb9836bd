/*
 * Edits one message text and hands it back to the caller as an activity result. The caller passes
 * mode 10 (edit, with the text and its list position) or 11 (create). Saving returns result 6 for
 * a create or 9 for an edit, carrying the text and, for an edit, the position. Exit returns 7 with
 * no data, and an empty text keeps the screen open with a toast.
 */
package it.solvatia.waitercall.activities.editors;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import it.solvatia.waitercall.R;
import it.solvatia.waitercall.activities.MessageManagerActivity;

public class MessageEditorActivity extends AppCompatActivity
{
    private EditText txtMessageStringEditor;
    private int mode;
    /**
     * Stays -1 when the caller passed no position.
     */
    private int editMessagePosition;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_editor);

        txtMessageStringEditor = findViewById(R.id.txtMessageStringEditor);

        Intent intent = getIntent();
        // Defaults to 0 when the extra is missing; with mode 0 nothing is prefilled and saving
        // sets no result.
        mode = intent.getIntExtra(getString(R.string.message_editor_activitymode_key), 0);

        // Mode 10: edit an existing message
        if (mode == 10)
        {
            String message = intent.getStringExtra(getString(R.string.message_editor_editmessage_key));
            editMessagePosition = intent.getIntExtra(getString(R.string.message_editor_editmessage_position),-1);

            txtMessageStringEditor.setText(message);
        }
    }

    public void onExitMessageEditorClick(View view)
    {
        setResult(7);
        finish();
    }

    public void onSaveMessageClick(View view)
    {
        String message = txtMessageStringEditor.getText().toString();

        if (!message.isEmpty())
        {
            // Only carries the extras back to the caller through setResult; the target class plays
            // no part in delivering the result.
            Intent intent = new Intent(this, MessageManagerActivity.class);

            switch (mode)
            {
                // Mode 11: create a new message
                case 11:
                    intent.putExtra(getString(R.string.message_to_create_key), message);
                    setResult(6, intent);
                    break;

                case 10:
                    intent.putExtra(getString(R.string.message_to_create_key), message);
                    intent.putExtra(getString(R.string.message_editor_editmessage_position), editMessagePosition);
                    setResult(9, intent);
                    break;

                // For any other mode, finish runs without setResult, so the caller receives
                // RESULT_CANCELED with no data.
                default:
                    break;
            }

            finish();
        }
        else
        {
            Toast.makeText(this, "Inserire il testo del messaggio correttamente.", Toast.LENGTH_SHORT).show();
        }
    }
}
