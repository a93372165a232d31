/*
 * Sends a POST with the book guid on the shared Volley queue, using the user's auth headers. On
 * the response it turns each element of the server's data array into a highlight and files it
 * under its chapter in the map the caller passed. The map is filled asynchronously, after
 * sendNoteList has returned, so the caller may read it only once the callback fires. An invalid
 * answer or a transport error is only logged, and a malformed note empties the map.
 */
package com.syrevan.skyepub;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.cylanix.tookbook.library.data.ServerResponse;
import com.cylanix.tookbook.library.inapp.CylanixHighlight;
import com.cylanix.tookbook.library.inapp.InappUtils;
import com.cylanix.tookbook.library.util.LogUtils;
import com.cylanix.tookbook.library.util.NetworkUtils;
import com.cylanix.tookbook.library.util.PrefUtils;
import com.cylanix.tookbook.library.util.VolleyHelper;
import com.cylanix.tookbook.library.web.WebBase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Server calls for the highlights and notes of the SkyEpub reader.
 */
public class HighlightHelper {

    private static final String DEBUG_TAG = LogUtils.makeLogTag(HighlightHelper.class);

    /**
     * Fetches the public notes of the book's readers and adds them to out, a list per chapter index.
     * The callback is told once they are in; on an error it is not, and out stays empty.
     */
    public static void sendNoteList(final Context context, final int bookGuid, final InappUtils.OnWebResult callback,
                                    final HashMap<Integer, ArrayList<CylanixHighlight>> out) {
        // When offline nothing is sent, the map is untouched and the callback is not told.
        if (!NetworkUtils.isOnline(context)) {
            return;
        }
        JSONObject noteJson = new JSONObject();
        // Putting an int cannot fail here; the catch exists only because JSONObject.put declares
        // JSONException.
        try {
            noteJson.put("bookGuid", bookGuid);
        } catch (JSONException e) {
            LogUtils.LOGD(DEBUG_TAG, "JSONOBJECT ERROR NOTE LIST" + e.toString());
            return;
        }

        WebBase.logServerRequest("https://sapp.library-service.example/v3/notes/list", noteJson.toString());

        // The listeners run when Volley delivers the answer, by default on the main thread, so the
        // map is written there. The URL also goes through VolleyHelper.rewriteUrl when the queue
        // sends it.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, "https://sapp.library-service.example/v3/notes/list", noteJson,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        try {
                            ServerResponse response = WebBase.parseServerResponse("https://sapp.library-service.example/v3/notes/list", jsonObject);
                            // A well-formed answer that the server marks invalid leaves the map as
                            // it was and does not call back.
                            if (!response.isValid()) {
                                LogUtils.LOGE(DEBUG_TAG, "SERVER ERROR - " + response.getMsg());
                                return;
                            }
                            JSONArray notes = response.getDataArray();
                            // Each array element becomes one highlight.
                            for (int i = 0; i < notes.length(); i++) {
                                JSONObject note = notes.getJSONObject(i);
                                CylanixHighlight highlight = new CylanixHighlight();
                                highlight.bookCode = bookGuid;
                                // getInt throws JSONException when chapterIndex, startIndex or
                                // endIndex is missing or not a number, and that ends the whole
                                // loop in the catch below.
                                highlight.chapterIndex = note.getInt("chapterIndex");
                                highlight.startIndex = note.getInt("startIndex");
                                highlight.endIndex = note.getInt("endIndex");
                                // optString gives an empty string for an absent key, so a note
                                // without noteText counts as a plain highlight (isNote false).
                                highlight.text = note.optString("quote");
                                highlight.note = note.optString("noteText");
                                highlight.isNote = !TextUtils.isEmpty(highlight.note);
                                // the colours SkyDatabase gives notes and highlights
                                highlight.color = highlight.isNote ? 0xFFACC9F6 : 0xFFEEE68E;
                                // Groups by chapter: notes in chapters 3, 3 and 7 give the map {3:
                                // [first, second], 7: [third]}.
                                if (!out.containsKey(highlight.chapterIndex)) {
                                    out.put(highlight.chapterIndex, new ArrayList<CylanixHighlight>());
                                }
                                out.get(highlight.chapterIndex).add(highlight);
                            }
                            // Called once, after every note is in the map.
                            callback.notifyResultAvailable();
                        } catch (JSONException e) {
                            LogUtils.LOGE(DEBUG_TAG, "JSON PARSE ERROR - NOTE LIST");
                            // Clearing drops the notes added before the failing one, and anything
                            // the map held before the call, so the caller never sees a partial
                            // list.
                            out.clear();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // A transport failure is only logged: the map stays as it was and the
                        // callback is not told.
                        LogUtils.LOGE(DEBUG_TAG, "TRANSMISSION ERROR - NOTE LIST - " + volleyError.toString());
                    }
                }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Headers are built at send time from the stored session token.
                return WebBase.getHttpHeaders(PrefUtils.getInstance().getTokenQuick(context));
            }
        };

        // VolleyHelper.init must have run first, otherwise the queue is null.
        VolleyHelper.getRequestQueue().add(jsonObjectRequest);
    }
}
