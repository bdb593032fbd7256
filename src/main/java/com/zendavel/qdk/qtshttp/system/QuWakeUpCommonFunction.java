/*
 * Turns JSON arrays from the server into lists of device and group entries, tells whether a
 * server's model name matches the wake-up device type, and builds HTTP request headers that carry
 * the session ID as a bearer token. Both converters build one entry per array element, set only
 * the fields whose keys are present, and return whatever entries were finished before an
 * exception. All members are static and share no state beyond the model-name constant.
 */
package com.zendavel.qdk.qtshttp.system;

import com.zendavel.qdk.qtshttp.QtsHttpSession;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuWakeUpCommonFunction {

    /**
     * Matched by exact, case-sensitive equals in isQuWakeUpDevice.
     */
    public static final String TYPE_QUWAKEUP = "QWU-100";

    /**
     * Every element must be a JSON object; when it is not, getJSONObject throws and the whole loop
     * stops. For example, three elements whose second is not an object yield a list of one entry.
     * A null array throws at length() and yields an empty list.
     */
    public static ArrayList<QuwakeupDeviceEntry> jsonArrayToDeviceEntryList(JSONArray resultArray) {
        ArrayList<QuwakeupDeviceEntry> quwakeupDeviceEntryArrayList = new ArrayList<QuwakeupDeviceEntry>();
        try {
            for (int count = 0; count < resultArray.length(); count++) {
                QuwakeupDeviceEntry quwakeupDeviceEntry = new QuwakeupDeviceEntry();
                JSONObject resultObject = resultArray.getJSONObject(count);
                // A key that is absent leaves its setter uncalled, so that field keeps the entry's
                // default.
                if (resultObject.has("misstime")) {
                    quwakeupDeviceEntry.setMisstime(resultObject.getString("misstime"));
                }
                if (resultObject.has("group")) {
                    quwakeupDeviceEntry.setGroup(resultObject.getString("group"));
                }
                if (resultObject.has("monitor")) {
                    quwakeupDeviceEntry.setMonitor(resultObject.getString("monitor"));
                }
                if (resultObject.has("schedule")) {
                    quwakeupDeviceEntry.setSchedule(resultObject.getString("schedule"));
                }
                if (resultObject.has("ip")) {
                    quwakeupDeviceEntry.setIp(resultObject.getString("ip"));
                }
                if (resultObject.has("wol_mac")) {
                    quwakeupDeviceEntry.setWol_mac(resultObject.getString("wol_mac"));
                }
                if (resultObject.has("mac")) {
                    quwakeupDeviceEntry.setMac(resultObject.getString("mac"));
                }
                if (resultObject.has("devtype")) {
                    quwakeupDeviceEntry.setDevtype(resultObject.getString("devtype"));
                }
                if (resultObject.has("online")) {
                    quwakeupDeviceEntry.setOnline(resultObject.getString("online"));
                }
                if (resultObject.has("model")) {
                    quwakeupDeviceEntry.setModel(resultObject.getString("model"));
                }
                if (resultObject.has("id")) {
                    quwakeupDeviceEntry.setId(resultObject.getString("id"));
                }
                if (resultObject.has("name")) {
                    quwakeupDeviceEntry.setName(resultObject.getString("name"));
                }
                // The entry is added only after all twelve keys are read, so a failure partway
                // through an element drops that element entirely.
                quwakeupDeviceEntryArrayList.add(quwakeupDeviceEntry);
            }
        } catch (Exception e) {
            // Logging here ends the loop; the caller gets the partial list and no error signal.
            DebugLog.log(e);
        }
        return quwakeupDeviceEntryArrayList;
    }

    /**
     * Follows the same partial-result rules as the device converter but reads only id and name.
     */
    public static ArrayList<QuwakeupGroupEntry> jsonArrayToGroupEntryList(JSONArray resultArray) {
        ArrayList<QuwakeupGroupEntry> quwakeupGroupEntryArrayList = new ArrayList<QuwakeupGroupEntry>();
        try {
            for (int count = 0; count < resultArray.length(); count++) {
                QuwakeupGroupEntry quwakeupGroupEntry = new QuwakeupGroupEntry();
                JSONObject resultObject = resultArray.getJSONObject(count);
                if (resultObject.has("id")) {
                    quwakeupGroupEntry.setId(resultObject.getString("id"));
                }
                if (resultObject.has("name")) {
                    quwakeupGroupEntry.setName(resultObject.getString("name"));
                }
                quwakeupGroupEntryArrayList.add(quwakeupGroupEntry);
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return quwakeupGroupEntryArrayList;
    }

    public static boolean isQuWakeUpDevice(QCL_Server qclServer) {
        // The null checks run before equals, so a null server or model name gives false instead of
        // throwing.
        return (qclServer != null && qclServer.getModelName() != null) && qclServer.getModelName().equals(TYPE_QUWAKEUP);
    }

    public static HashMap<String, String> generateRequestProperty(QtsHttpSession qtsSession) {
        // Passes false, so the map holds only the Authorization header.
        return generateRequestProperty(qtsSession, false);
    }

    public static HashMap<String, String> generateRequestProperty(QtsHttpSession qtsSession, boolean json) {
        HashMap<String, String> requestProperty = new HashMap<String, String>();
        try {
            // A null session throws here and is caught, returning an empty map with no
            // Authorization header.
            requestProperty.put("Authorization","Bearer "+qtsSession.getSID());
            if(json){
                // Added only when the caller sends a JSON body.
                requestProperty.put("Content-Type", "application/json");
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return requestProperty;
    }

}
