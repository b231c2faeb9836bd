/*
 * Writes raw bytes or text lines to files and keeps a log of MessageRequest entries stored as one
 * JSON object per line. readMessageLog parses the log line by line into a list. mantainLog passes
 * that list to saveMessageLog, which truncates the file and writes back only recent entries. Both
 * log methods create the file when it is missing, and they print and rethrow any failure.
 */
package it.solvatia.sharedlibraries.helpers;

import it.solvatia.sharedlibraries.server.MessageRequest;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

public class IOHelper {

    public static void saveBytesToFile(byte[] data, File outputFile) throws IOException
    {
        // Without the append flag, FileOutputStream truncates an existing file, so the file ends
        // up holding exactly data.
        BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(outputFile));
        bufferedOutputStream.write(data);
        bufferedOutputStream.flush();
        bufferedOutputStream.close();
    }

    public static void appendStringToFile(String data, File outputFile) throws IOException
    {
        BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(outputFile, true));
        // Each call writes one newline-terminated line in the platform default charset, which
        // matches the line-by-line reading in readMessageLog.
        bufferedOutputStream.write((data + "\n").getBytes());
        bufferedOutputStream.flush();
        bufferedOutputStream.close();
    }

    public static List<MessageRequest> readMessageLog(File logFile) throws Exception
    {
        List<MessageRequest> messageList = new ArrayList<>();

        try
        {
            // Creating a missing file lets a first read return an empty list instead of failing
            // because the file is not found.
            if (!logFile.exists())
                if (!logFile.createNewFile()) throw new IOException("Cannot create file " + logFile.getAbsolutePath());

            BufferedReader reader = new BufferedReader(new FileReader(logFile));
            String line;
            MessageRequest message;
            while ((line = reader.readLine()) != null)
            {
                message = StringsHelper.fromJson(line, MessageRequest.class);
                // Lines that fromJson turns into null are skipped.
                if(message != null)
                    messageList.add(message);
            }
            reader.close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            throw ex;
        }

        return messageList;
    }

    public static void mantainLog(File logFile) throws Exception {
        // The whole log is read and its reader closed before saveMessageLog reopens the same file
        // for overwriting, and the nested call guarantees that order.
        saveMessageLog(readMessageLog(logFile), logFile);
    }

    private static void saveMessageLog(List<MessageRequest> messageList, File logFile) throws Exception
    {
        try
        {
            if (!logFile.exists())
                if (!logFile.createNewFile()) throw new IOException("Cannot create file " + logFile.getAbsolutePath());

            BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(logFile, false));
            for (MessageRequest message : messageList)
            {
                // An entry is rewritten only while ApplicationHelper.getDateDiff between its sent
                // date and now, in hours, is at most 2; the truncating open has already removed
                // all the others.
                if(ApplicationHelper.getDateDiff(message.getSentDate(), DateTime.now().toDate(), TimeUnit.HOURS) <= 2)
                    bufferedOutputStream.write((StringsHelper.toJson(message) + "\n").getBytes());
            }
            bufferedOutputStream.flush();
            bufferedOutputStream.close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            throw ex;
        }
    }
}
