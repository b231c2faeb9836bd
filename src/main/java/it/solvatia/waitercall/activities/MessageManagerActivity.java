/*
 * Lets the user manage the preset messages that MainActivity lists, all kept through
 * PreferenceHelper. A tap selects a message. A long press opens MessageEditorActivity in edit mode
 * with the text and its position, and the create button opens it in insert mode. onActivityResult
 * applies the editor's result by result code, either appending a message or replacing one at a
 * position, then stores the whole list and refreshes it. Delete removes the selected text after
 * confirmation.
 */
package it.solvatia.waitercall.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import it.solvatia.sharedlibraries.adapters.MessagesAdapter;
import it.solvatia.sharedlibraries.data.Messages;
import it.solvatia.sharedlibraries.helpers.PreferenceHelper;
import it.solvatia.waitercall.R;
import it.solvatia.waitercall.activities.editors.MessageEditorActivity;

public class MessageManagerActivity extends AppCompatActivity {

    private ListView lstMessageEditor;
    private Messages messages;
    private PreferenceHelper preferenceHelper;
    private MessagesAdapter messagesAdapter;
    /**
     * Text of the last tapped or long-pressed item; onDeleteClick and askDelete act on it.
     */
    private String selectedMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_manager);

        preferenceHelper = new PreferenceHelper(this);
        messages = preferenceHelper.getStoredMessages();

        lstMessageEditor = findViewById(R.id.lstMessageEditor);
        messagesAdapter = new MessagesAdapter(messages, this);
        lstMessageEditor.setAdapter(messagesAdapter);
        lstMessageEditor.setSelector( R.color.selected_yellow );

        lstMessageEditor.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                view.setSelected(true);
                selectedMessage = (String) adapterView.getItemAtPosition(i);
            }
        });

        lstMessageEditor.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                selectedMessage = (String) adapterView.getItemAtPosition(i);
                Intent intent = new Intent(MessageManagerActivity.this, MessageEditorActivity.class);
                // modalità editor: modifica messaggio
                intent.putExtra(getString(R.string.message_editor_activitymode_key), 10);
                intent.putExtra(getString(R.string.message_editor_editmessage_key), selectedMessage);
                intent.putExtra(getString(R.string.message_editor_editmessage_position), i);
                // Request code 8 is not checked on return; only the result code decides what
                // happens.
                MessageManagerActivity.this.startActivityForResult(intent, 8);

                // Returning false leaves the long press unconsumed.
                return false;
            }
        });
    }

    public void onDeleteClick(View view) {

        // The confirmation dialog opens only when the selected text is still in the list.
        if (messages.contains(selectedMessage)){
            askDelete();
        }
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    public void askDelete() {

        new AlertDialog.Builder(this)
                .setTitle(R.string.message_manager_askdelete_title)
                .setMessage(R.string.message_manager_askdelete_message)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which) {
                        // Removal is by text, and the full list is then stored before the adapter
                        // refreshes.
                        messages.remove(selectedMessage);
                        preferenceHelper.storeMessages(messages);
                        messagesAdapter.notifyDataSetChanged();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIconAttribute(android.R.attr.alertDialogIcon).show();
    }

    public void onCreateClick(View view) {
        Intent intent = new Intent(MessageManagerActivity.this, MessageEditorActivity.class);
        // modalità editor: inserimento messaggio
        intent.putExtra(getString(R.string.message_editor_activitymode_key), 11);
        startActivityForResult(intent, 5);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 6: messaggio creato, 9: messaggio aggiornato
        if (resultCode == 6){
            String messageToAdd = data.getStringExtra(getString(R.string.message_to_create_key));
            messages.add(messageToAdd);

        } else if (resultCode == 9){

            String messageToAdd = data.getStringExtra(getString(R.string.message_to_create_key));
            // The position defaults to -1 if the extra is absent.
            int position = data.getIntExtra(getString(R.string.message_editor_editmessage_position), -1);
            messages.set(position, messageToAdd);
        }
        preferenceHelper.storeMessages(messages);
        messagesAdapter.notifyDataSetChanged();
    }
}
