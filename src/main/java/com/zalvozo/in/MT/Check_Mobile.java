/*
 * Checks a sender mobile number with the remittance server on a background task, sending it
 * together with the agent's eid from the session. On status 1 it stores the sender's limit and
 * beneficiaries in static fields, records the number in Send_Money.gmob and opens Send_Money. Any
 * other reply shows the server's message, and a failed or unparsable reply shows "something went
 * wrong".
 */
package com.zalvozo.in.MT;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.zalvozo.in.MainActivity_Desh;
import com.zalvozo.in.R;
import com.zalvozo.in.SessionManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class Check_Mobile extends AppCompatActivity {
    /**
     * These fields are static so that Send_Money and the beneficiary list can read them after this
     * activity hands over. They hold the last successful check and are replaced by the next one.
     */
    static String limit;
    static JSONArray beneficiaries;
    EditText mobile;
    String uid;

    /**
     * Returns the sender limit string from the last successful check, or null if no check has
     * succeeded yet.
     */
    public static String amts() {
        return limit;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mt_check_mobile);
        mobile = findViewById(R.id.mobile);
        // The eid read from the session preferences is null when nobody is signed in.
        uid = new SessionManager(this).getUserDetails().get("eid");
    }

    public void check(View view) {
        new CheckRequest().execute(mobile.getText().toString());
    }

    private class CheckRequest extends AsyncTask<String, Void, String> {
        String mobile_number;

        @Override
        protected String doInBackground(String... params) {
            // The number is kept in a field so that onPostExecute can hand it to Send_Money only
            // after the server accepts it.
            mobile_number = params[0];
            return MainActivity_Desh.post("checkmobile", "uid", uid, "mobile_number", mobile_number);
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // post returns null when the request fails. A null or malformed reply throws here
                // and ends in the catch toast.
                JSONObject jo = new JSONObject(result).getJSONArray("result").getJSONObject(0);
                // optInt gives 0 when "status" is missing, so such a reply takes the message
                // branch.
                if (jo.optInt("status") == 1) {
                    limit = jo.getString("limit");
                    beneficiaries = jo.getJSONArray("beneficiaries");
                    Send_Money.gmob = mobile_number;
                    startActivity(new Intent(Check_Mobile.this, Send_Money.class));
                } else {
                    Toast.makeText(Check_Mobile.this, jo.optString("message"), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                Toast.makeText(Check_Mobile.this, "something went wrong", Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        }
    }
}
