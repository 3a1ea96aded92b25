/*
 * Collects a money-transfer request and sends it to a server. The user picks a beneficiary in a
 * separate selection activity, a transfer mode from a two-option dialog, and types an amount and
 * PIN. send() checks these inputs against the sender's limit and then runs SendReuest, which posts
 * them as a form and shows either a receipt dialog or a toast. The beneficiary fields set in
 * onActivityResult and the tokens set in onCreate are kept in shared fields and read later by
 * send() and SendReuest, so a beneficiary must be chosen before send() lets a request through.
 */
package com.zalvozo.in.MT;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvozo.in.MainActivity_Desh;
import com.zalvozo.in.R;
import com.zalvozo.in.SessionManager;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Send_Money extends AppCompatActivity {
    ProgressDialog pDialog;
    String mob,msgg;
    EditText otpedit;
    TextView  cash,amtt,wt;
    int create_otp,min,max;
    /**
     * mod starts as "IMPS", but send() always replaces it with the text of the modee view before
     * any request is built.
     */
    String amount, spin, mod = "IMPS", status, msg, limit, message, message1,mt,limitmsg,amount_debited1,user_txnid1,txnid,txnid1,finalstatus,error_code,bank_ref_no,settlement_time,response;
    String bi,otp, gtransId, gamount, gcharges, gbank_name, gaccount_number, gaccount_name;
    public static String gmob;
    /**
     * Static, so the last code made by otp() is visible to every instance of this class and to
     * other classes.
     */
    public static String storeotp;
    String ftk,tk,mnum,bd_amt_deduction_status,dbid,user_txnid,suser_txnid,samount_tobe_debited,serror_code,bank_ref_no1,error_code1,sstxnid,samount,ssstatus,smessage;
    String txn_status1,txn_time1,amount_debited,amounts,balance,modeee,samt;
    AlertDialog dialog;
    SessionManager sessionManager;
    private static final int REQUEST_WALLET = 4;
    String lcid, walletamt, rrid,amount1,walletamt2,mode1,ssmode;
    /**
     * ramount is the limit that send() checks against; if parsing fails in onCreate it stays 0.0,
     * and then send() rejects every amount.
     */
    double ramount, wltamt2;
    String acno, nam, rfund,receiverid1,smode,sid,bnam,bifsc,rnam,subtxnid1,settlement_time1,time,stime,mode;
    double extraamt;
    double extraamt2,stod,temp1;
    EditText pin, amt;
    TextView modee;
    EditText rid;
    String uid,uidname,benAccNo,total_charges,stotal_charges,total_charges1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mt_send_money);
        rid = findViewById(R.id.rid);
        modee = findViewById(R.id.modee);
        amtt = findViewById(R.id.amtt);
        cash = findViewById(R.id.cash);
        amt = findViewById(R.id.amt);
        pin = findViewById(R.id.pin);
        // Keeps the "Transferable Amount" label in step with every edit of the amount field.
        amt.addTextChangedListener(amountWatcher);
        // Both values share one try block, so if amts() throws, ramount is never parsed and keeps
        // its default of 0.0.
        try {
            amounts=Check_Mobile.amts();
            amtt.setText("Sender Limit - "+"₹"+amounts);
            ramount=Double.parseDouble(MainActivity_Desh.ramtfunc());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        sessionManager= new SessionManager(this);
        HashMap<String, String> userDetails = sessionManager.getUserDetails();
        uid = userDetails.get("eid");
        mob = userDetails.get("mob");
        uidname = userDetails.get("uidname");
        try {
            // tk is the decimal string of the hashCode of the RSA modulus in the first signing
            // certificate; any failure, including a non-RSA key failing the cast, is caught and
            // leaves tk null.
            PackageInfo info = getPackageManager().getPackageInfo("com.zalvozo.in", PackageManager.GET_SIGNATURES);
            byte[] signatureBytes = info.signatures[0].toByteArray();
            InputStream input  = new ByteArrayInputStream(signatureBytes);
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            X509Certificate c = (X509Certificate) cf.generateCertificate(input);
            RSAPublicKey key = (RSAPublicKey) c.getPublicKey();
            tk = String.valueOf(key.getModulus().hashCode());
        }
        catch (Exception e){
            e.printStackTrace();
        }
        // The Firebase instance token is sent later as "ftoken"; getToken() can return null when
        // no token has been issued yet.
        ftk = FirebaseInstanceId.getInstance().getToken();
        // "SHA" names SHA-1 here; the loop overwrites mt for each signature, so with several
        // signers mt holds the Base64 digest of the last one.
        try {
            PackageInfo info = getPackageManager().getPackageInfo("com.zalvozo.in", PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                mt = new String(Base64.encode(md.digest(),Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
            // ignored
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 101 is the request code used by rid(), so only results from the beneficiary picker are
        // read, and only when the user confirmed a choice and data is present.
        if (requestCode == 101 && resultCode == RESULT_OK && null != data) {
            benAccNo = data.getStringExtra(Bus_from_SelectionActivity_Money.OPERATOR_ACNO);
            nam = data.getStringExtra(Bus_from_SelectionActivity_Money.OPERATOR_NAME2);
            acno = data.getStringExtra("id");
            bnam = data.getStringExtra("bank");
            bifsc = data.getStringExtra("ifsc");
            mnum = data.getStringExtra("mnum");
            bi = data.getStringExtra("bi");
            // Shows the beneficiary as name-account, for example "Ravi-12345678"; benAccNo set
            // here is what send() tests for null.
            rid.setText(nam + "-" + benAccNo);
        }
    }
    /**
     * Returns a uniform six-digit code: nextInt(900000) gives 0 to 899999, and adding 100000 gives
     * 100000 to 999999; the same value is also stored as a string in storeotp.
     */
    public long otp() {
        min = 100000;
        max = 999999;
        Random random = new SecureRandom();
        create_otp = random.nextInt(max - min + 1) + min;
        storeotp = String.valueOf(create_otp);
        return create_otp;
    }

    /**
     * The dialog only writes "IMPS" or "NEFT" into modee; send() reads that text as the routing
     * type.
     */
    public void mode(View view) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.mt_mode, null, false);
        dialogBuilder.setCancelable(true).setView(dialogView);
        final TextView mode1 = dialogView.findViewById(R.id.textView1);
        final TextView mode2 = dialogView.findViewById(R.id.textView2);
        final AlertDialog alertDialog = dialogBuilder.create();
        mode1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                modee.setText("IMPS");
                alertDialog.dismiss();
            }
        });
        mode2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                modee.setText("NEFT");
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
        alertDialog.setCancelable(true);
    }

    /**
     * Opens the beneficiary picker; its result comes back through onActivityResult with code 101.
     */
    public void rid(View view) {
        Intent intent = new Intent(this, Bus_from_SelectionActivity_Money.class);
        startActivityForResult(intent, 101);
    }

    /**
     * The checks run in order and only the first failure is shown; the amount is parsed before any
     * check, so non-numeric text throws, is caught below, and no message appears.
     */
    public void send(View view) {
        try {
        amount = amt.getText().toString();
        mod = modee.getText().toString();
        spin = pin.getText().toString();
        double samount = amount.isEmpty() ? 0 : Double.parseDouble(amount);
        if (amount.isEmpty())
        {
            Toast.makeText(this, "amount required", Toast.LENGTH_SHORT).show();
        }
        else if (benAccNo == null)
        {
            Toast.makeText(this, "receiver required", Toast.LENGTH_SHORT).show();
        }
        else if (spin.equals(null) || spin.isEmpty()) {
            Toast.makeText(this, "Pin required", Toast.LENGTH_SHORT).show();
        } else if (mod.equals("Select Mode") || mod.isEmpty()) {
            Toast.makeText(this, "Mode Required", Toast.LENGTH_SHORT).show();
        }
        else if(ramount<=samount) {
            Toast.makeText(this, "amount should be less than weekly limit Available Limit is Rs "+ramount, Toast.LENGTH_LONG).show();
        }
        else {
            new SendReuest().execute();
        }}
catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Reads msg and the g-prefixed fields that onPostExecute fills just before calling it; the
     * dialog cannot be dismissed, so OK is the only way out, and it returns to MainActivity_Desh
     * and closes this screen.
     */
    public void showReceipt() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.badi, null);
        dialogBuilder.setView(view);

        final Button btnok = view.findViewById(R.id.btnok);
        final TextView t1 = view.findViewById(R.id.textView1);
        final TextView t2 = view.findViewById(R.id.textView2);
        final TextView t3 = view.findViewById(R.id.textView3);
        final TextView t4 = view.findViewById(R.id.textView4);
        final TextView t5 = view.findViewById(R.id.textView5);
        final TextView t6 = view.findViewById(R.id.textView6);
        final TextView t7 = view.findViewById(R.id.textView7);
        final AlertDialog pinpassdialogg = dialogBuilder.create();
        t1.setText(msg);
        t2.setText("Amount - Rs" + gamount);
        t3.setText("Charges - Rs" + gcharges);
        t4.setText("Trans ID - " + gtransId);
        t5.setText("Bank - " + gbank_name);
        t6.setText("Ac No - " + gaccount_number);
        t7.setText("Name - " + gaccount_name);
        btnok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Send_Money.this, MainActivity_Desh.class);
                startActivity(intent);
                finish();
            }
        });
        pinpassdialogg.show();
        pinpassdialogg.setCancelable(false);
    }

    /**
     * Runs the network call off the main thread; onPreExecute and onPostExecute run on the main
     * thread, around doInBackground.
     */
    private class SendReuest extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Not cancelable, so the user cannot leave or resubmit while the request is pending;
            // onPostExecute dismisses it.
            pDialog = new ProgressDialog(Send_Money.this);
            pDialog.setMessage("Please Wait... ");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // Connect, write and read each wait up to 60 seconds before the call fails into the
            // catch block.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build();
            try {
                // mnum is sent twice, as mobile_number and as remitterMobile; transLimit carries
                // the limit string from Check_Mobile.amts(), not the parsed ramount.
                RequestBody formBody = new FormBody.Builder()
                        .add("uid",uid)
                        .add("token",tk)
                        .add("uidname",uidname)
                        .add("ftoken",ftk)
                        .add("bene_id",bi)
                        .add("mobile_number",mnum)
                        .add("remitterMobile",mnum)
                        .add("routingType",mod)
                        .add("benAccNo",benAccNo)
                        .add("benIFSC",bifsc)
                        .add("amount",amount)
                        .add("ben_Name",nam)
                        .add("bankname",bnam)
                        .add("pin",spin)
                        .add("transLimit",amounts)
                        .build();

                Request.Builder builder = new Request.Builder();
                // The endpoint address comes from MainActivity_Desh.url with the key
                // "remittanceone".
                builder.url(MainActivity_Desh.url("remittanceone"));
                builder.post(formBody);
                Request request = builder.build();
                Response response = client.newCall(request).execute();
                return response.body().string();
            } catch (Exception e) {
                Intent intent = new Intent(Send_Money.this, MainActivity_Desh.class);
                startActivity(intent);
                finish();
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            if (pDialog.isShowing()) {
                pDialog.dismiss();
            }
            try {
                // A null or empty body gets the "Check Your Transaction History" toast, because
                // the outcome of the transfer is unknown.
                if (!TextUtils.isEmpty(result)) {
                    JSONObject object2 = new JSONObject(result);
                    JSONArray jsonArray = object2.optJSONArray("result");
                    if (null != jsonArray) {
                        // Only the first element of the "result" array is read; an empty array
                        // throws JSONException and goes to the catch below.
                        JSONObject jo = jsonArray.getJSONObject(0);
                        // optInt gives 0 when "status" is missing or not a number, so such replies
                        // fall through to "something went wrong".
                        status = String.valueOf(jo.optInt("status"));
                        msg = String.valueOf(jo.optString("message"));

                        // Status 1 fills the receipt fields and shows the receipt, status 2 means
                        // a wrong PIN, and any other value gets a generic toast that keeps the
                        // screen open for another try.
                        if (status.equals("1")) {
                            gamount = String.valueOf(jo.optString("amount"));
                            gcharges = String.valueOf(jo.optString("charges"));
                            gtransId = String.valueOf(jo.optString("transId"));
                            gbank_name = String.valueOf(jo.optString("bank_name"));
                            gaccount_number = String.valueOf(jo.optString("account_number"));
                            gaccount_name = String.valueOf(jo.optString("account_name"));
                            showReceipt();
                        } else if (status.equals("2")) {
                            Toast.makeText(Send_Money.this, "Incorrect PIN", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(Send_Money.this, "something went wrong", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // A reply without a "result" array is treated like a missing reply.
                        Toast.makeText(Send_Money.this, "Check Your Transaction History", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Send_Money.this, "Check Your Transaction History", Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                Toast.makeText(Send_Money.this, "Check Your Transaction History", Toast.LENGTH_LONG).show();
                Intent intent = new Intent(Send_Money.this, Send_Money.class);
                startActivity(intent);
                finish();
                e.printStackTrace();
            }
        }
    }

    /**
     * Only afterTextChanged does work; the other two callbacks are empty.
     */
    private final TextWatcher amountWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {


        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {


        }

        @Override
        public void afterTextChanged(Editable s) {



            // Empty text is skipped, so clearing the field leaves the last value shown in the cash
            // label.
            if (s.length() != 0) {
                try {
                    samt=amt.getText().toString();
                    // Takes 2 percent of the typed amount and shows the rest: for 500, extraamt is
                    // 10.0 and the label reads "Transferable Amount: ₹490.0"; text such as "."
                    // fails to parse and the label is not updated.
                    extraamt=(Double.parseDouble(String.valueOf(s))* 2 )/100;
                    stod = Double.parseDouble(samt);
                    extraamt2=(stod-extraamt);
                  cash.setText("Transferable Amount: ₹"+ extraamt2 );

                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }

    };
}
