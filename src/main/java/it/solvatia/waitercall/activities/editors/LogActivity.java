/*
 * Shows the message log as a list. readLogs reads MessageLog.txt from the app's log folder with
 * IOHelper.readMessageLog and installs a new adapter on the RecyclerView. It runs in onCreate,
 * again in onResume and from the refresh button, so the list is reloaded each time the screen
 * returns to the foreground.
 */
package it.solvatia.waitercall.activities.editors;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.solvatia.sharedlibraries.adapters.RecyclerViewMessageRequestsAdapter;
import it.solvatia.sharedlibraries.helpers.ApplicationHelper;
import it.solvatia.sharedlibraries.helpers.IOHelper;
import it.solvatia.sharedlibraries.server.MessageRequest;
import it.solvatia.waitercall.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LogActivity extends AppCompatActivity
{
    private List<MessageRequest> logList;
    private RecyclerView lstLogMessages;
    private RecyclerViewMessageRequestsAdapter logAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log);

        lstLogMessages = findViewById(R.id.lstLogMessages);
        lstLogMessages.setLayoutManager(new LinearLayoutManager(this));

        // Placeholder empty list; readLogs replaces it with the list read from the file.
        logList = new ArrayList<MessageRequest>();
        readLogs();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // On first start this follows onCreate, so the file is read twice.
        readLogs();
    }

    private void readLogs()
    {

        File logFolder;
        File logFile;

        try
        {
            logFolder = ApplicationHelper.getLogFolder(this, true);
            logFile = new File(logFolder, "MessageLog.txt");
            logList = IOHelper.readMessageLog(logFile);

            logAdapter = new RecyclerViewMessageRequestsAdapter(logList);
            lstLogMessages.setAdapter(logAdapter);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public void btnreadLogs(View view)
    {
        readLogs();
    }
}
