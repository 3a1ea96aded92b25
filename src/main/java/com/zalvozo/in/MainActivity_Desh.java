/*
 * Dashboard that, on creation, fetches the agent's weekly limit from the server on a background
 * task, shows it, and offers the way on to the sender check. It also holds the static url and post
 * helpers that the money-transfer screens use for their form posts. The static ramt keeps the last
 * limit so other code can read it through ramtfunc.
 */
package com.zalvozo.in;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.zalvozo.in.MT.Check_Mobile;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONObject;

public class MainActivity_Desh extends AppCompatActivity {
    /**
     * Holds the weekly amount from the last status-1 limit reply, for example "25000.0". It is
     * null until such a reply arrives.
     */
    static String ramt;
    TextView limit;
    String uid;

    public static String ramtfunc() {
        return ramt;
    }

    // the address of the remittance server's form name, from the system property remit.url
    public static String url(String name) {
        // The base address comes from the remit.url property, which the tests point at their local
        // server. For name "limit" the result is that base followed by
        // "/recharge/App_json_MT/limit".
        return System.getProperty("remit.url", "https://remit-service.example") + "/recharge/App_json_MT/" + name;
    }

    // a form post of name, value pairs to the remittance server: the reply, or null
    public static String post(String name, String... fields) {
        try {
            FormBody.Builder formBody = new FormBody.Builder();
            // Fields are read as alternating name and value pairs, so ("uid", u, "mobile_number",
            // m) makes two form fields. An odd count throws on fields[i + 1], which the catch
            // turns into null.
            for (int i = 0; i < fields.length; i += 2) {
                formBody.add(fields[i], fields[i + 1]);
            }
            Request request = new Request.Builder()
                    .url(url(name))
                    .post(formBody.build())
                    .build();
            // execute() blocks, so callers must run this off the main thread, as both background
            // tasks do in doInBackground. A network error or a missing body is printed and yields
            // null.
            return new OkHttpClient().newCall(request).execute().body().string();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_desh);
        limit = findViewById(R.id.limit);
        uid = new SessionManager(this).getUserDetails().get("eid");
        // The request starts here, and the limit text is filled when the reply is handled on the
        // main thread.
        new LimitRequest().execute();
    }

    public void check(View view) {
        startActivity(new Intent(this, Check_Mobile.class));
    }

    private class LimitRequest extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            return post("limit", "uid", uid);
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // Only the first object of the "result" array is read. A null reply from post
                // throws and shows "Limit not loaded".
                JSONObject jo = new JSONObject(result).getJSONArray("result").getJSONObject(0);
                if (jo.optInt("status") == 1) {
                    ramt = jo.optString("ramt");
                    // For ramt "25000.0" the text reads "Weekly Limit - ₹25000.0".
                    limit.setText("Weekly Limit - ₹" + ramt);
                } else {
                    limit.setText(jo.optString("message"));
                }
            } catch (Exception e) {
                limit.setText("Limit not loaded");
                e.printStackTrace();
            }
        }
    }
}
