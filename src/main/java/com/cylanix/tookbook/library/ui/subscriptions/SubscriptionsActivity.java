/*
 * Loads the products the server offers with an authorized GET and shows each as a three-line row;
 * tapping a row posts that product's ids to the purchase endpoint. Both requests go through the
 * shared Volley queue. A server error or a failed transmission is reported in an alert dialog,
 * while a JSONException is only logged. The products list and the adapter are filled together in
 * the same order, so a row position picks its product. Each request checks the connection first
 * and reads the token once, when the request is built.
 */
package com.cylanix.tookbook.library.ui.subscriptions;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.cylanix.tookbook.library.R;
import com.cylanix.tookbook.library.data.ServerResponse;
import com.cylanix.tookbook.library.data.subscriptions.OfferedProduct;
import com.cylanix.tookbook.library.util.LogUtils;
import com.cylanix.tookbook.library.util.NetworkUtils;
import com.cylanix.tookbook.library.util.PrefUtils;
import com.cylanix.tookbook.library.util.UIUtils;
import com.cylanix.tookbook.library.util.VolleyHelper;
import com.cylanix.tookbook.library.web.WebBase;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the products the server offers, with their price. Choosing one asks the server to buy it.
 * The membership comes only from the server: after its answer the user's short info is reloaded.
 */
public class SubscriptionsActivity extends ActionBarActivity implements AdapterView.OnItemClickListener {

    private static final String DEBUG_TAG = LogUtils.makeLogTag(SubscriptionsActivity.class);
    private static final String URL_PRODUCTS = WebBase.API + "/subscriptions/products";
    private static final String URL_PURCHASE = WebBase.API + "/subscriptions/purchase";

    /**
     * Index i holds the product shown in adapter row i; items are only appended, so the indexes
     * stay in step with the rows.
     */
    private final ArrayList<OfferedProduct> products = new ArrayList<>();
    /**
     * Holds only the display strings; the product objects themselves stay in products.
     */
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);

        ListView list = (ListView) findViewById(R.id.list);
        // Starts empty; rows arrive only when the products reply comes back.
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);

        // Runs on every onCreate, so a recreated activity fetches the list again.
        sendOfferedProducts();
    }

    private void sendOfferedProducts() {
        // isOnline has already shown the no-connection dialog, so no request is sent.
        if (!isOnline()) {
            return;
        }
        // Final so that getHeaders can use it; Volley calls getHeaders when it sends the request,
        // and the token read here is the one used then.
        final String token = PrefUtils.getInstance().getTokenQuick(this);
        WebBase.logServerRequest(URL_PRODUCTS, "Empty request");

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, URL_PRODUCTS,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        try {
                            // Can throw JSONException, which the catch below only logs.
                            ServerResponse response = WebBase.parseServerResponse(URL_PRODUCTS, jsonObject);
                            // A valid reply with no data array also takes the else branch and
                            // shows the server's message.
                            if (response.isValid() && response.getDataArray() != null) {
                                // Gson turns the JSON array into one OfferedProduct per element,
                                // in the array's order.
                                OfferedProduct[] offered = new Gson().fromJson(response.getDataArray().toString(), OfferedProduct[].class);
                                for (OfferedProduct product : offered) {
                                    // Appended before the adapter row so that both collections
                                    // grow in step.
                                    products.add(product);
                                    // Each row has three lines: label, formatted price and
                                    // description. For example, label "Gold" and price "4.99" give
                                    // "Gold\n4.99\n" followed by the description.
                                    adapter.add(product.getLabel() + "\n" + product.getPrice().getFormated() + "\n" + product.getDescription());
                                }
                            } else {
                                LogUtils.LOGE(DEBUG_TAG, "OFFERED PRODUCTS ERROR from server " + response.getMsg());
                                UIUtils.createAlertDialog(SubscriptionsActivity.this, R.string.dialog_title_info, response.getMsg());
                            }
                        } catch (JSONException e) {
                            // Nothing is shown to the user, and any rows added before the failure
                            // stay in the list.
                            LogUtils.LOGE(DEBUG_TAG, "JSON ERROR OFFERED PRODUCTS PARSE " + e.toString());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        LogUtils.LOGE(DEBUG_TAG, "TRANSMISSION ERROR - OFFERED PRODUCTS - " + error.toString());
                        // Covers failures such as timeouts or HTTP errors, where no server message
                        // is available.
                        UIUtils.createAlertDialog(SubscriptionsActivity.this, R.string.dialog_title_info, R.string.message_error_transmission);
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return WebBase.getHttpHeaders(token);
            }
        };
        // Asynchronous: onCreate returns at once, and the listeners run later with the reply.
        VolleyHelper.getRequestQueue().add(jsonObjectRequest);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row position is also the index into products because both were filled in the same
        // order.
        sendPurchase(products.get(position));
    }

    /**
     * The server answers with the payment it made for the product; data.paid tells whether it has
     * been paid.
     */
    private void sendPurchase(OfferedProduct product) {
        // As in the list request, the dialog is already shown when offline.
        if (!isOnline()) {
            return;
        }
        final String token = PrefUtils.getInstance().getTokenQuick(this);
        JSONObject purchaseJson = new JSONObject();
        try {
            // The request body is built from these two ids of the chosen product.
            purchaseJson.put("productSpecificId", product.getProductSpecificId());
            purchaseJson.put("paymentProviderId", product.getPaymentProviderId());
        } catch (JSONException e) {
            LogUtils.LOGE(DEBUG_TAG, "JSONOBJECT ERROR PURCHASE" + e.toString());
            // If the body cannot be built, no purchase request is sent.
            return;
        }
        WebBase.logServerRequest(URL_PURCHASE, purchaseJson.toString());

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, URL_PURCHASE, purchaseJson,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        try {
                            ServerResponse response = WebBase.parseServerResponse(URL_PURCHASE, jsonObject);
                            if (response.isValid()) {
                                // This is false when data is missing or has no "paid" value,
                                // because optBoolean defaults to false.
                                boolean isPaid = response.getData() != null && response.getData().optBoolean("paid");
                                LogUtils.LOGD(DEBUG_TAG, "PURCHASE SUCCESS paid=" + isPaid);
                                // Reloaded after every valid reply, paid or not, because the
                                // membership is known only from the server.
                                PrefUtils.getInstance().sendUserShortInfo(SubscriptionsActivity.this, null);
                                UIUtils.createAlertDialog(SubscriptionsActivity.this, R.string.dialog_title_info,
                                        isPaid ? R.string.message_payment_paid : R.string.message_payment_unpaid);
                            } else {
                                LogUtils.LOGE(DEBUG_TAG, "PURCHASE ERROR from server " + response.getMsg());
                                UIUtils.createAlertDialog(SubscriptionsActivity.this, R.string.dialog_title_info, response.getMsg());
                            }
                        } catch (JSONException e) {
                            // Logged only: no dialog is shown and the user info is not reloaded.
                            LogUtils.LOGE(DEBUG_TAG, "JSON ERROR PURCHASE PARSE " + e.toString());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        LogUtils.LOGE(DEBUG_TAG, "TRANSMISSION ERROR - PURCHASE - " + error.toString());
                        UIUtils.createAlertDialog(SubscriptionsActivity.this, R.string.dialog_title_info, R.string.message_error_transmission);
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Uses the token read before the request was built.
                return WebBase.getHttpHeaders(token);
            }
        };
        VolleyHelper.getRequestQueue().add(jsonObjectRequest);
    }

    private boolean isOnline() {
        // The check also shows the no-connection dialog, so callers only need to return on false.
        if (!NetworkUtils.isOnline(this)) {
            UIUtils.createAlertDialog(this, R.string.dialog_title_info, R.string.message_no_internet_connection);
            return false;
        }
        return true;
    }
}
