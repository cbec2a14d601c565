package com.sl.influxdb;

import com.sl.gmsjrt.GmsTabularData;
import com.sl.gmsjrtviewds.ConnectStatus;
import com.sl.gmsjrtviewds.DataFieldValidity;
import com.sl.gmsjrtviewds.GmsRtViewDataObject;
import com.sl.gmsjrtviewds.GmsRtViewDsAdapter;
import com.sl.gmsjrtviewds.GmsRtViewDsCommand;
import com.sl.gmsjrtviewds.GmsRtViewDsCommandStatus;
import com.sl.gmsjrtviewds.GmsRtViewDsConnInfo;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;

/**
* This is the Java RTView data source adapter for the InfluxDB viewer.
*/
public class RtvInfluxDBDsAdapter extends GmsRtViewDsAdapter

{
    // Set the following to true if you want extra-detailed debug messages
    private static final boolean traceFlag = false;

    /**
    * Data source constructor.
    */
    public RtvInfluxDBDsAdapter ()

    {
        trace ("adapter created");
    }

    /**
    * Initialize the data.
    *
    * @see #startData()
    */
    protected void initializeData ()

    {
        trace ("initialize data");
        // (do nothing)
    }

    /**
    * Start any live data.
    */
    protected void startData ()

    {
        trace ("start data");
        // (do nothing)
    }

    /**
    * Attempt a connection.
    * <p>
    * This method extracts the host and port from the connection
    * information and checks that they are present and well-formed.
    *
    * @param connInfo Information for this connection.
    */
    protected ConnectStatus attemptConnection (GmsRtViewDsConnInfo connInfo)

    {
        String name = connInfo.getName();
        String host = connInfo.getFieldValue("Host");
        String port = connInfo.getFieldValue("Port");

        trace("Attempting connection to " + name + " - " + host + ":" + port);

        // Both fields must be non-empty. This check does not contact the server, so SUCCEEDED
        // means only that the host and port are present and the port parses.
        if (host == null || host.length() == 0 || port == null || port.length() == 0)
        {
            return ConnectStatus.INVALID;
        }

        try
        {
            // Any value Integer.parseInt accepts passes, including negatives and numbers above
            // 65535.
            Integer.parseInt(port);
        }
        catch (NumberFormatException e)
        {
            error("Wrong port format; expecting int: " + port);
            return ConnectStatus.INVALID;
        }

        return ConnectStatus.SUCCEEDED;
    }

    /**
    * Close a connection.
    *
    * @param connInfo Information for this connection.
    */
    protected void closeConnection (GmsRtViewDsConnInfo connInfo)

    {
        super.closeConnection(connInfo);
    }

    /**
    * Register a data object for later live/updates.
    *
    * @param dataObject The object to be registered.
    *
    * @see #updateDataObject(GmsRtViewDataObject dataObject)
    */
    protected void registerData (GmsRtViewDataObject dataObject)

    {
    }

    /**
    * Unregister a single object for later live updates.
    *
    * @param dataObject The object to be ureigstered.
    */
    protected void unregisterData (GmsRtViewDataObject dataObject)

    {
    }

    /**
    * Do any work necessary between refresh requests.
    */
    protected void updateDataObject (GmsRtViewDataObject dataObject)

    {
        trace("update data object: ");

        final String connFieldName = "Connection";
        final String dbFieldName = "Database";
        final String queryFieldName = "Query";

        String connName = dataObject.getFieldValue(connFieldName);
        // With no connection name, or one that does not resolve, the update does nothing and the
        // old data stays.
        if (connName == null || connName.length() == 0)
        {
            return;
        }
        GmsRtViewDsConnInfo connInfo = ds.getConnInfoFromName(connName);
        if (connInfo == null)
        {
            return;
        }

        String dbName = dataObject.getFieldValue(dbFieldName);
        String query = dataObject.getFieldValue(queryFieldName);

        try
        {
            String host = connInfo.getFieldValue("Host");
            String port = connInfo.getFieldValue("Port");
            String url = "http://"+host+":"+port+"/query";
            // With epoch=ms, InfluxDB returns timestamps as epoch milliseconds instead of RFC3339
            // strings. The database name and the query text are passed through InfluxDBURL.encode.
            String request = url + "?db=" + InfluxDBURL.encode(dbName) + "&epoch=ms&q=" + InfluxDBURL.encode(query);
            String json   = InfluxDBHttp.get(request);

            // Parse the JSON body of the HTTP response of the query:
            GmsTabularData data = new JsonParser().parseJson(json);
            // An empty or failed result leaves the previously stored table in place, so a
            // transient error or an empty query result does not blank the display.
            if (data != null && data.getNumColumns() >= 1 && data.getNumRows() >= 1)
            {
                // If non-empty data result, save it, replacing the previous data.
                ds.storeData(dataObject, data);
            }
        }
        catch (Exception e)
        {
            // A failure in the request or the parse is only printed. The data object keeps its
            // last stored data.
            e.printStackTrace();
        }
    }

    /**
    * Terminate data, close database connections, etc.
    */
    protected void terminateData ()

    {
        trace("terminate data");
        // Do any termination/cleanup here
    }

    /**
    * Validate a data object (the associated validFields set).
    */
    protected void validate (GmsRtViewDataObject dataObject)

    {
        trace("validate data object: ");

        final String connFieldName = "Connection";
        final String dbFieldName = "Database";

        // An empty connection field falls back to the data source default. The resolved name is
        // written back below, so updateDataObject later sees a non-empty name.
        String connName = dataObject.getFieldValue(connFieldName);
        if (connName == null || connName.length() == 0)
        {
            // Use the default connection name for the data source, if
            // the connection name field is empty:
            connName = ds.getDefaultConnection();
        }
        // Set the field values in the data object:
        dataObject.setFieldChoices(connFieldName, ds.getConnInfoNames());
        dataObject.setFieldValue(connFieldName, connName);
        GmsRtViewDsConnInfo connInfo = ds.getConnInfoFromName(connName);
        if (connInfo == null)
        {
            dataObject.setFieldValidity(connFieldName, DataFieldValidity.UNKNOWN);
            return;
        }
        else
        {
            dataObject.setFieldValidity(connFieldName, DataFieldValidity.GOOD);
        }
        String dbName = dataObject.getFieldValue(dbFieldName);

        try
        {
            String host = connInfo.getFieldValue("Host");
            String port = connInfo.getFieldValue("Port");
            String url = "http://"+host+":"+port+"/query";
            String request = url + "?q=SHOW+DATABASES";
            String json   = InfluxDBHttp.get(request);
            // Parse the JSON body of the HTTP response of the query:
            GmsTabularData data = new JsonParser().parseJson(json);
            // Choices and database validity are changed only when the server returns at least one
            // row. On an empty result or an exception, the previous choices and validity stay as
            // they were.
            if (data != null && data.getNumColumns() >= 1 && data.getNumRows() >= 1)
            {
                // Set the choices to the values in the first column of the table.
                Set<Object> choices = new HashSet<Object>();
                for (int i=0; i<data.getNumRows(); i++)
                {
                    choices.add(data.getCellValue(i,0));
                }
                dataObject.setFieldChoices(dbFieldName, choices);
                // Set validity to good if dbName is in the returned tabular data:
                if (choices.contains(dbName))
                {
                    dataObject.setFieldValidity(dbFieldName, DataFieldValidity.GOOD);
                }
                else
                {
                    dataObject.setFieldValidity(dbFieldName, DataFieldValidity.UNKNOWN);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
    * Execute a command.
    *
    * @param command The command to be executed.
    */
    protected GmsRtViewDsCommandStatus executeCommand (GmsRtViewDsCommand command)

    {
        String string = command.getCommandString();
        GmsRtViewDsCommandStatus status = new GmsRtViewDsCommandStatus();

        if (string == null || string.length() == 0)
        {
            // Status -1 marks a rejected command string. Status 0 is set only after a command name
            // has been found.
            status.setStatus(-1);
            status.setMessage("Missing command string");
            return status;
        }

        // Parse the command string into separate name/value pairs:
        LinkedHashMap<String,String> pairs = parseCommand(string);
        if (pairs == null)
        {
            status.setStatus(-1);
            status.setMessage("Error parsing command string");
            return status;
        }

        // Retrieve the required data source command name
        String commandName = pairs.get("Command");
        if (commandName == null || commandName.length() == 0)
        {
            status.setStatus(-1);
            status.setMessage("Missing name of command in command string");
            return status;
        }

        // Every named command returns status 0, whether or not it is recognized. An unknown name
        // only prints a warning.
        if (commandName.equals("p1_add_record"))
        {
            // Known command; no action is taken for it
        }
        else
        {
            System.out.println("Warning: command " + commandName + " undefined");
        }

        status.setStatus(0);

        return status;
    }

    /** Return true if this character is alphabetic. */
    private boolean isAlpha (char ch)
    {
        // The underscore is accepted, so names like "_x" are valid starts.
        if (ch >= 'A' && ch <= 'Z') return true;
        if (ch >= 'a' && ch <= 'z') return true;
        if (ch == '_') return true;
        return false;
    }

    /** Return true if this character is alphanumeric. */
    private boolean isAlphaNum (char ch)
    {
        if (ch >= 'A' && ch <= 'Z') return true;
        if (ch >= 'a' && ch <= 'z') return true;
        if (ch >= '0' && ch <= '9') return true;
        if (ch == '_') return true;
        return false;
    }

    /** Return true if this character is blank (space, tab, or newline). */
    private boolean isBlank (char ch)
    {
        // Only space, tab and newline count as blanks. A carriage return between pairs therefore
        // causes a parse error.
        if (ch == ' ' || ch == '\t' || ch == '\n') return true;
        return false;
    }

    /**
    * Parse the given command string into seprate name/value pairs.
    */
    private LinkedHashMap<String,String> parseCommand (String string)

    {
        int status = 1;
        int i;
        LinkedHashMap<String,String> pairs = new LinkedHashMap<String,String>();
        StringBuilder namebuf = new StringBuilder();
        StringBuilder valbuf  = new StringBuilder();

        // Separate a string like "Command=mycmd p1=10 p2=\"abc def\" p3='gh i'"
        // into name/value pairs ("Command" = "mycmd", "p1" = "10",
        // "p2" = "abc def", "p3" = "gh i").
        // Note single- and double-quoted values are accepted, allowing for
        // quoted substrings with blanks in them; a backslash inside a quoted
        // value escapes the following character.
        char[] chars = string.toCharArray();
        // Walks the string as a state machine, one character per step. States: 1 before a name, 2
        // in a name, 3 blanks after a name, 4 after '=', 5 and 7 inside double- and single-quoted
        // values, 6 and 8 just after a backslash in those, 9 in an unquoted value. Any character
        // no branch accepts aborts the parse with null. For example, "1a=2" fails at position 0
        // because a name cannot start with a digit, and "a b=1" fails because a second name
        // appears before '='.
        for (i=0; i<chars.length; i++)
        {
            // Both setLength calls on a new name and a new value are needed because the buffers
            // are reused across pairs.
            if (status == 1 && isAlpha(chars[i])) // before name
            {
                namebuf.setLength(0);
                namebuf.append(chars[i]);
                status = 2; // in name
            }
            else if ((status == 1 || status == 3 || status == 4) && isBlank(chars[i])) // before name, after =, or in middle of blanks
            {
                // ignore this character
            }
            else if (status == 2 && isAlphaNum(chars[i])) // in name
            {
                namebuf.append(chars[i]);
            }
            else if (status == 2 && isBlank(chars[i])) // end of name
            {
                status = 3; // in middle of blanks
            }
            else if ((status == 2 || status == 3) && chars[i] == '=') // end of name, or in middle of blanks
            {
                status = 4; // before value
            }
            else if (status == 4 && chars[i] == '"') // before double-quoted value
            {
                valbuf.setLength(0);
                status = 5; // in double-quoted value
            }
            else if (status == 4 && chars[i] == '\'') // before single-quoted value
            {
                valbuf.setLength(0);
                status = 7; // in single-quoted value
            }
            else if (status == 4) // unquoted value part
            {
                valbuf.setLength(0);
                valbuf.append(chars[i]);
                status = 9; // in unquoted value
            }
            else if (status == 5 && chars[i] == '"') // end of double-quoted value
            {
                status = 1; // before name
                // A repeated name overwrites the earlier value, but the LinkedHashMap keeps the
                // position of its first occurrence. A quoted value may be empty: p='' stores "".
                pairs.put(namebuf.toString(),valbuf.toString());
            }
            else if (status == 5 && chars[i] == '\\') // escape of double-quoted value
            {
                status = 6; // in escape of double-quoted value
            }
            else if (status == 5) // in double-quoted value
            {
                valbuf.append(chars[i]);
            }
            else if (status == 6) // end of escape of double-quoted value
            {
                valbuf.append(chars[i]); // use escaped character as is
                status = 5;              // in double-quoted value
            }
            else if (status == 7 && chars[i] == '\'') // end of single-quoted value
            {
                status = 1; // before name
                pairs.put(namebuf.toString(),valbuf.toString());
            }
            else if (status == 7 && chars[i] == '\\') // escape of single-quoted value
            {
                status = 8; // in escape of single-quoted value
            }
            else if (status == 7) // in single-quoted value
            {
                valbuf.append(chars[i]);
            }
            else if (status == 8) // end of escape of single-quoted value
            {
                valbuf.append(chars[i]); // use escaped character as is
                status = 7;              // in single-quoted value
            }
            else if (status == 9 && isBlank(chars[i]))
            {
                status = 1; // before name
                pairs.put(namebuf.toString(),valbuf.toString());
            }
            else if (status == 9) // in unquoted value
            {
                valbuf.append(chars[i]);
            }
            else
            {
                System.out.println("Error parsing custom command, status:" +
                    status + " pos:" + i);
                System.out.println("Command: " + string);
                return null;
            }
        }

        // An unquoted value is closed by a blank, so one that runs to the end of the string has to
        // be stored here or the last pair would be lost. For example, "Command=x" ends in state 9
        // and still yields Command = "x".
        if (status == 9) // end of unquoted value
        {
            status = 1; // before name
            pairs.put(namebuf.toString(),valbuf.toString());
        }

        // Any other unfinished state means the input stopped early, as with an unclosed quote
        // (state 5 or 7), a name with no '=' (2 or 3), or a trailing '=' (4). The whole string is
        // then rejected rather than partly returned.
        if (status != 1)
        {
            System.out.println("Error parsing custom command, status:" + status);
            System.out.println("Command: " + string);
            return null;
        }

        return pairs;
    }

    /** Log a tracing message for this adapter. */
    public static void trace(String str)
    {
        // Trace output appears only when traceFlag is set to true. Errors are always printed.
        if (traceFlag)
        {
            System.out.println("RtvInfluxDBDsAdapter: " + str);
        }
    }

    /** Log a error message for this adapter. */
    public static void error(String str)
    {
        System.out.println("RtvInfluxDBDsAdapter: ERROR: " + str);
    }

}
