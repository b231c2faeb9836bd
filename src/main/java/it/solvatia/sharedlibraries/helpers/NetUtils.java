/*
 * Reads the device's Wi-Fi IPv4 address as dotted text and inspects JSON-RPC 2 response strings
 * with Gson. These methods tell a success response from an error response, or map an error body
 * onto JsonRPC2StringError.
 */
package it.solvatia.sharedlibraries.helpers;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import it.solvatia.sharedlibraries.jsonrpc2.ErrorData;
import it.solvatia.sharedlibraries.server.RPCcomunications.JsonRPC2StringError;
import it.solvatia.sharedlibraries.server.RPCcomunications.ServerErrorCodeType;

import java.util.Locale;

public class NetUtils
{
    private NetUtils() { }

    /**
     * Get the IPv4 address of this device from the Wi-Fi connection info.
     * @param context Android app context
     * @return IPv4 address as String
     */
    public static String getStaticIpV4Address(Context context)
    {
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // getIpAddress packs the first octet into the lowest byte, so the octets are read from low
        // to high: 0x0101A8C0 gives 192.168.1.1.
        int ipAddress = wm.getConnectionInfo().getIpAddress();

        String ipv4 = String.format(Locale.getDefault(), "%d.%d.%d.%d",
                (ipAddress      & 0xff),
                (ipAddress >> 8 & 0xff),
                (ipAddress >> 16 & 0xff),
                (ipAddress >> 24 & 0xff));

        return ipv4;
    }

    // A JSON-RPC 2 response is successful when it has a result and no error
    public static boolean isSuccessReponse(String jsonResponse){
        JsonParser parser = new JsonParser();
        // parse throws on malformed text, and getAsJsonObject throws when the JSON is not an
        // object; neither is caught here.
        JsonObject o = parser.parse(jsonResponse).getAsJsonObject();
        return !o.has("error") && o.has("result");
    }
    public static boolean verifyErrorResponse(String jsonResponse){
        JsonParser parser = new JsonParser();
        JsonObject o = parser.parse(jsonResponse).getAsJsonObject();
        // Returns true whenever an error member exists, even if a result is also present.
        return o.has("error");
    }

    public static JsonRPC2StringError parseErrorResponse(String jsonResponse)
    {
        JsonRPC2StringError error;
        try
        {
            error = StringsHelper.fromJson(jsonResponse, JsonRPC2StringError.class);
        }
        catch (Exception ignored)
        {
            // When mapping throws, the raw response text is wrapped in an ErrorData with the
            // generic server error code, and 0 is passed as the first JsonRPC2StringError
            // argument.
            error = new JsonRPC2StringError(0, new ErrorData(jsonResponse, null, ServerErrorCodeType.SERVER_ERROR_GENERIC.getValue()));
        }

        return error;
    }

}
