/*
 * Shows the signed-in user's notifications in a plain list. onCreate sets up an empty adapter and
 * sends one authenticated GET through the shared Volley queue. The response listener then adds one
 * "date, newline, text" row per entry. Offline state, a refused envelope and transmission errors
 * end in an alert dialog, while JSON parse errors are only logged.
 */
package com.cylanix.tookbook.library.inapp;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.cylanix.tookbook.library.R;
import com.cylanix.tookbook.library.data.ServerResponse;
import com.cylanix.tookbook.library.util.LogUtils;
import com.cylanix.tookbook.library.util.NetworkUtils;
import com.cylanix.tookbook.library.util.PrefUtils;
import com.cylanix.tookbook.library.util.UIUtils;
import com.cylanix.tookbook.library.util.VolleyHelper;
import com.cylanix.tookbook.library.web.WebBase;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's waiting notifications, as the server lists them: date (ms) and text.
 */
public class NotificationsActivity extends ActionBarActivity {

    private static final String DEBUG_TAG = LogUtils.makeLogTag(NotificationsActivity.class);
    private static final String URL_NOTIFICATIONS = WebBase.API + "/user/notifications";

    /**
     * Filled only by the response listener; ArrayAdapter.add notifies the ListView itself, so no
     * explicit refresh is needed.
     */
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);

        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ((ListView) findViewById(R.id.list)).setAdapter(adapter);

        // Runs on every creation, so a recreated activity starts from an empty adapter and fetches
        // the list again.
        sendNotifications();
    }

    private void sendNotifications() {
        // When offline, only the dialog is shown and no request is sent, so the list stays blank
        // without the empty-view text.
        if (!NetworkUtils.isOnline(this)) {
            UIUtils.createAlertDialog(this, R.string.dialog_title_info, R.string.message_no_internet_connection);
            return;
        }
        // Read now and captured as final so the anonymous getHeaders override can use it when the
        // request is sent.
        final String token = PrefUtils.getInstance().getTokenQuick(this);
        WebBase.logServerRequest(URL_NOTIFICATIONS, "Empty request");

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, URL_NOTIFICATIONS,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        try {
                            ServerResponse response = WebBase.parseServerResponse(URL_NOTIFICATIONS, jsonObject);
                            // Both a valid envelope and a data array are required; a valid
                            // response without an array takes the error branch and shows the
                            // server message.
                            if (response.isValid() && response.getDataArray() != null) {
                                JSONArray notifications = response.getDataArray();
                                // Formats to the day in the default time zone; for example, a date
                                // of 0 ms shows as 01.01.1970 when that zone is UTC.
                                SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");
                                for (int i = 0; i < notifications.length(); i++) {
                                    JSONObject notification = notifications.getJSONObject(i);
                                    // getLong and getString throw JSONException on a missing key,
                                    // which stops the loop; rows added before it stay in the list.
                                    adapter.add(df.format(new Date(notification.getLong("date"))) + "\n" + notification.getString("text"));
                                }
                                // The empty view is attached only here, so the "no notifications"
                                // text can appear only after a successful load that returned an
                                // empty array.
                                TextView empty = (TextView) findViewById(R.id.list_empty);
                                empty.setText(R.string.notifications_empty);
                                ((ListView) findViewById(R.id.list)).setEmptyView(empty);
                            } else {
                                LogUtils.LOGE(DEBUG_TAG, "NOTIFICATIONS ERROR from server " + response.getMsg());
                                UIUtils.createAlertDialog(NotificationsActivity.this, R.string.dialog_title_info, response.getMsg());
                            }
                        } catch (JSONException e) {
                            // A malformed entry or envelope is only logged, with no dialog shown
                            // to the user.
                            LogUtils.LOGE(DEBUG_TAG, "JSON ERROR NOTIFICATIONS PARSE " + e.toString());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        LogUtils.LOGE(DEBUG_TAG, "TRANSMISSION ERROR - NOTIFICATIONS - " + error.toString());
                        UIUtils.createAlertDialog(NotificationsActivity.this, R.string.dialog_title_info, R.string.message_error_transmission);
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return WebBase.getHttpHeaders(token);
            }
        };
        // The request runs asynchronously; onCreate returns before any row exists.
        VolleyHelper.getRequestQueue().add(jsonObjectRequest);
    }
}
