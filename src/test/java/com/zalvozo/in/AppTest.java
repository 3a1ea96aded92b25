/*
 * Robolectric tests drive the transfer screens against a local HTTP server, started fresh for each
 * test, with remit.url pointed at its port. Background tasks run inline and the main looper is
 * idled after each tap, so replies are handled before the asserts. The helpers chain open, then
 * pick, then fill, then send. Each sets up the next screen from the intent the previous one
 * started, with agent A100 signed in through the session preferences.
 */
package com.zalvozo.in;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.View;
import android.widget.*;

import com.sun.net.httpserver.HttpServer;
import com.zalvozo.in.MT.*;

import java.util.ArrayList;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import remit.RemitServer;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    HttpServer server;
    /**
     * The dashboard is kept static so that a test can read its limit view after open returns.
     */
    static MainActivity_Desh desh;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, which is then read back for remit.url. A new
        // server per test also resets the in-memory limits that sends debit.
        server = RemitServer.start(0);
        System.setProperty("remit.url", "http://127.0.0.1:" + server.getAddress().getPort());
        // doInBackground now runs synchronously inside execute, while onPostExecute is still
        // posted to the main looper and so waits for an idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Application app = RuntimeEnvironment.getApplication();
        // A100 is the server's seeded agent, with PIN 1234 and a weekly limit of 25000.
        app.getSharedPreferences("session", Context.MODE_PRIVATE).edit().putString("eid", "A100").putString("mob", "9000000001").putString("uidname", "Agent One").commit();
        // a device signs the app; Robolectric does not
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo("com.zalvozo.in").signatures =
                new Signature[]{new Signature(getClass().getResourceAsStream("/cert.der").readAllBytes())};
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    // taps the last view showing this text, as a user would, and lets the requests finish
    static void tap(Activity activity, String text) {
        ArrayList<View> views = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        // No matching view makes get(-1) throw.
        views.get(views.size() - 1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    static String next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    // from the start through the sender's check: Send_Money, or null where it refuses
    static Send_Money open(String mobile) {
        desh = Robolectric.buildActivity(MainActivity_Desh.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        tap(desh, "Send Money");
        // This consumes the intent that the dashboard tap started, so Check_Mobile receives
        // exactly that intent.
        Check_Mobile check = Robolectric.buildActivity(Check_Mobile.class, shadowOf(desh).getNextStartedActivity()).setup().get();
        ((TextView) check.findViewById(R.id.mobile)).setText(mobile);
        // Clearing here means a null below can only come from this check starting nothing, which
        // happens when the server refuses the sender.
        shadowOf(check).clearNextStartedActivities();
        tap(check, "Check");
        Intent next = shadowOf(check).getNextStartedActivity();
        return next == null ? null : Robolectric.buildActivity(Send_Money.class, next).setup().get();
    }

    // the second beneficiary, picked through the receiver field
    static void pick(Send_Money send) {
        send.findViewById(R.id.rid).performClick();
        ShadowActivity.IntentForResult request = shadowOf(send).getNextStartedActivityForResult();
        // 101 is the request code under which Send_Money asks for a receiver.
        assertEquals(101, request.requestCode);
        Activity list = Robolectric.buildActivity(Bus_from_SelectionActivity_Money.class, request.intent).setup().get();
        // Position 1 is the second row, Asha Devi, for sender 9876543210.
        shadowOf((ListView) list.findViewById(R.id.list)).performItemClick(1);
        shadowOf(send).receiveResult(request.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
    }

    static Send_Money fill(String amount, String pin) {
        // Sender 9876543210 is seeded with a 20000 limit and two beneficiaries.
        Send_Money send = open("9876543210");
        pick(send);
        ((TextView) send.findViewById(R.id.amt)).setText(amount);
        ((TextView) send.findViewById(R.id.pin)).setText(pin);
        ((TextView) send.findViewById(R.id.modee)).setText("IMPS");
        return send;
    }

    static String send(String amount, String pin) {
        tap(fill(amount, pin), "Send");
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void startShowsWeeklyLimitAndChecksSender() {
        assertNull(open("9000000000"));
        // The server formats the weekly limit as a double, so 25000 appears as "25000.0".
        assertEquals("Weekly Limit - ₹25000.0", text(desh.findViewById(R.id.limit)));
        assertEquals("25000.0", MainActivity_Desh.ramtfunc());
        assertEquals("Sender not registered", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void openShowsSenderLimitAndTransferableAmount() {
        Send_Money send = open("9876543210");
        assertEquals("Sender Limit - ₹20000.0", text(send.findViewById(R.id.amtt)));
        ((TextView) send.findViewById(R.id.amt)).setText("1000");
        assertEquals("Transferable Amount: ₹980.0", text(send.findViewById(R.id.cash)));
    }

    @Test
    public void modeAndReceiverArePicked() {
        Send_Money send = open("9876543210");
        send.findViewById(R.id.modee).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.textView2).performClick();
        assertEquals("NEFT", text(send.findViewById(R.id.modee)));
        pick(send);
        assertEquals("Asha Devi-998877665544", text(send.findViewById(R.id.rid)));
    }

    @Test
    public void sendShowsReceiptThenDashboard() {
        Send_Money send = fill("1000", "1234");
        tap(send, "Send");
        Dialog receipt = ShadowDialog.getLatestDialog();
        // Charges are 1000 * 2 / 100 = 20 and the amount is 1000 - 20 = 980. The transaction
        // counter starts at 1000 and is pre-incremented, so the first send on a fresh server gets
        // MT1001.
        assertEquals("Amount - Rs980.0", text(receipt.findViewById(R.id.textView2)));
        assertEquals("Charges - Rs20.0", text(receipt.findViewById(R.id.textView3)));
        assertEquals("Trans ID - MT1001", text(receipt.findViewById(R.id.textView4)));
        receipt.findViewById(R.id.btnok).performClick();
        assertEquals(MainActivity_Desh.class.getName(), next(send));
    }

    @Test
    public void sendErrors() {
        assertEquals("Pin required", send("1000", ""));
        assertEquals("Incorrect PIN", send("1000", "9999"));
        // 30000 is above the agent's 25000 weekly limit.
        assertTrue(send("30000", "1234").startsWith("amount should be less than weekly limit"));
        // 21000 is within the 25000 weekly limit but above this sender's 20000 limit.
        assertEquals("something went wrong", send("21000", "1234"));
        // Both screens are filled before the address changes, because open and pick need the
        // working server.
        Send_Money notJson = fill("1000", "1234"), unreachable = fill("1000", "1234");
        // The posts now go under "/none", which matches no server context, so the reply is not the
        // JSON that Send_Money expects.
        System.setProperty("remit.url", System.getProperty("remit.url") + "/none");
        tap(notJson, "Send");
        assertEquals("Check Your Transaction History", ShadowToast.getTextOfLatestToast());
        assertEquals(Send_Money.class.getName(), next(notJson));
        // With the server stopped, the post fails and returns null.
        server.stop(0);
        // The reset keeps the previous toast from satisfying the next assert.
        ShadowToast.reset();
        tap(unreachable, "Send");
        assertEquals("Check Your Transaction History", ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity_Desh.class.getName(), next(unreachable));
    }

    @Test
    public void otpHasSixDigitsAndIsKept() {
        // The activity is only built, not created. The OTP must lie in 100000 to 999999 and is
        // kept in the static storeotp.
        long otp = Robolectric.buildActivity(Send_Money.class).get().otp();
        assertTrue(otp >= 100000 && otp <= 999999);
        assertEquals(String.valueOf(otp), Send_Money.storeotp);
    }
}
