/*
 * Lists each beneficiary from the static Check_Mobile.beneficiaries array as a "name -
 * account_number" row. When a row is tapped, the same JSON object is read again by its position,
 * and its fields and Send_Money.gmob go back to the caller as a RESULT_OK intent. Check_Mobile
 * must have filled the array before this screen opens, because the loop reads it with no null
 * check.
 */
package com.zalvozo.in.MT;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zalvozo.in.R;

import java.util.ArrayList;

import org.json.JSONObject;

// Lists the beneficiaries that Check_Mobile got for the sender; a pick goes back to Send_Money.
public class Bus_from_SelectionActivity_Money extends AppCompatActivity {
    /**
     * Result-extra keys for the picked account number and name. The account number is also sent
     * under "id".
     */
    public static final String OPERATOR_ACNO = "operator_acno";
    public static final String OPERATOR_NAME2 = "operator_name2";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mt_bus_from_selection);
        ArrayList<String> rows = new ArrayList<>();
        // Rows are added in array order, one per element, so a clicked position is also the index
        // of that beneficiary in the JSON array. optString gives "" for a missing key.
        for (int i = 0; i < Check_Mobile.beneficiaries.length(); i++) {
            JSONObject b = Check_Mobile.beneficiaries.optJSONObject(i);
            rows.add(b.optString("name") + " - " + b.optString("account_number"));
        }
        ListView list = findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                JSONObject b = Check_Mobile.beneficiaries.optJSONObject(position);
                // The extra "mnum" is the sender number that Check_Mobile stored in
                // Send_Money.gmob after a successful check, not a field of the beneficiary.
                Intent data = new Intent()
                        .putExtra(OPERATOR_ACNO, b.optString("account_number"))
                        .putExtra(OPERATOR_NAME2, b.optString("name"))
                        .putExtra("id", b.optString("account_number"))
                        .putExtra("bank", b.optString("bank_name"))
                        .putExtra("ifsc", b.optString("ifsc"))
                        .putExtra("mnum", Send_Money.gmob)
                        .putExtra("bi", b.optString("bene_id"));
                // The result is set before finish() so that the caller's onActivityResult receives
                // RESULT_OK with this intent. The test starts this screen with request code 101.
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }
}
