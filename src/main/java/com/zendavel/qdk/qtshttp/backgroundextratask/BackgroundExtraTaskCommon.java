/*
 * Builds the HTTP headers for calls made with a QtsHttpSession and turns the JSON reply of an
 * extra-task listing into an ExtraTaskDatas holding one ExtraTask per task entry. The two static
 * methods share no state and need no call order. Each catches any exception, logs it through
 * DebugLog and returns what it had built so far, so callers always get a non-null object that may
 * be partly filled.
 */
package com.zendavel.qdk.qtshttp.backgroundextratask;

import com.zendavel.qdk.qtshttp.QtsHttpSession;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class BackgroundExtraTaskCommon {
    public static final String SYSTEM_BACKGROUND_TASK_EXTRA_TASK = "://%s:%s";
    public static final String RETURNKEY_BACKGROUND_TASK_LIST_EXTRA_TASK = "extra_task";
    public static final String RETURNKEY_BACKGROUND_TASK_LIST_APP_NAME = "app_name";
    public static final String RETURNKEY_BACKGROUND_TASK_LIST_CGI = "cgi";
    /**
     * Both flags may be true: the form Content-Type is put second and replaces the JSON one in the
     * map, and with neither flag no Content-Type is set. If the session is null, the exception is
     * logged and the map is returned with at most the Content-Type entry and no Cookie.
     */
    public static HashMap<String, String> generateRequestProperty(QtsHttpSession qtsHttpSession, boolean useJsonRequest, boolean useFormRequest) {
        HashMap<String, String> re = new HashMap<String, String>();
        try {
            if (useJsonRequest) {
                re.put("Content-Type", "application/json;charset=utf-8");
            }
            if (useFormRequest) {
                re.put("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
            }
            // The session user name and SID are sent as the NAS_USER and NAS_SID cookie values.
            re.put("Cookie", String.format("NAS_USER=%s; NAS_SID=%s", qtsHttpSession.getUserName(), qtsHttpSession.getSID()));
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return re;
    }
    // extra_task
    public static ExtraTaskDatas extraTaskDatasParser(JSONObject jsonObject) {
        // Starts empty, so a null or unreadable reply still yields an object, only with unset
        // fields.
        ExtraTaskDatas re = new ExtraTaskDatas();
        try {
            // Every field, including the top-level msg and result below, is read only when a
            // "datas" object is present.
            if (jsonObject.has("datas")) {
                JSONObject jExtraTaskData = jsonObject.getJSONObject("datas");
                if (jExtraTaskData.has("lang_js")) {
                    re.setLang_js(jExtraTaskData.getString("lang_js"));
                }
                if (jExtraTaskData.has("tasks")) {
                    JSONArray jTasks = jExtraTaskData.getJSONArray("tasks");
                    if (jTasks != null) {
                        ArrayList<ExtraTask> extraTasks = new ArrayList<>();
                        // A bad entry, such as a non-numeric "status", throws to the outer catch;
                        // the list built so far is then dropped, because setTasks is only reached
                        // after the loop, while an already read lang_js stays set.
                        for (int i = 0; i < jTasks.length(); i++) {
                            ExtraTask extraTask = new ExtraTask();
                            JSONObject jObject = jTasks.getJSONObject(i);
                            if (jObject.has("task_id")) {
                                extraTask.setTask_id(jObject.getString("task_id"));
                            }
                            if (jObject.has("task_name")) {
                                extraTask.setTask_name(jObject.getString("task_name"));
                            }
                            if (jObject.has("type_name")) {
                                extraTask.setType_name(jObject.getString("type_name"));
                            }
                            if (jObject.has("status_msg")) {
                                extraTask.setStatus_msg(jObject.getString("status_msg"));
                            }
                            if (jObject.has("status")) {
                                extraTask.setStatus(jObject.getInt("status"));
                            }
                            if (jObject.has("progress")) {
                                extraTask.setProgress(jObject.getDouble("progress"));
                            }
                            if (jObject.has("remain")) {
                                extraTask.setRemain(jObject.getInt("remain"));
                            }
                            if (jObject.has("pause_remain_time")) {
                                extraTask.setPause_remain_time(jObject.getInt("pause_remain_time"));
                            }
                            if (jObject.has("retry")) {
                                extraTask.setRetry(jObject.getInt("retry"));
                            }
                            if (jObject.has("icon")) {
                                extraTask.setIcon(jObject.getString("icon"));
                            }
                            if (jObject.has("link")) {
                                // Kept as the raw JSON value, so an object, array or string is
                                // stored as is without conversion.
                                extraTask.setLink(jObject.get("link"));
                            }
                            if (jObject.has("act_stop")) {
                                extraTask.setAct_stop(jObject.getString("act_stop"));
                            }
                            if (jObject.has("act_pause")) {
                                extraTask.setAct_pause(jObject.getString("act_pause"));
                            }
                            if (jObject.has("act_resume")) {
                                extraTask.setAct_resume(jObject.getString("act_resume"));
                            }
                            if (jObject.has("remain_time")) {
                                extraTask.setRemain_time(jObject.getInt("remain_time"));
                            }
                            // Own try so a bad start or end time skips just those fields, not the
                            // whole task. If start_time fails, end_time is not read either.
                            try {
                                if (jObject.has("start_time")) {
                                    extraTask.setStart_time(jObject.getInt("start_time"));
                                }
                                if (jObject.has("end_time")) {
                                    extraTask.setEnd_time(jObject.getInt("end_time"));
                                }
                            } catch (Exception e) {
                                DebugLog.log(e);
                            }
                            if (jObject.has("log_options")) {
                                // Raw value, as with "link", for whatever shape the server sends.
                                extraTask.setLog_options(jObject.get("log_options"));
                            }
                            if (jObject.has("detail")) {
                                extraTask.setDetail(jObject.getString("detail"));
                            }
                            extraTasks.add(extraTask);
                        }
                        re.setTasks(extraTasks);
                    }
                }
                // Read from the outer object, not from "datas", though still only when "datas"
                // exists.
                if (jsonObject.has("msg")) {
                    re.setMsg(jsonObject.getString("msg"));
                }
                if (jsonObject.has("result")) {
                    re.setResult(jsonObject.getInt("result"));
                }
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return re;
    }
}
