package com.zalvozo.in;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.zalvozo.in.MT.Bus_from_SelectionActivity_Money;
import com.zalvozo.in.MT.Check_Mobile;
import com.zalvozo.in.MT.Send_Money;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import remit.RemitServer;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    HttpServer server;

    @Before
    public void setUp() throws Exception {
        server = RemitServer.start(0);
        System.setProperty("remit.url", "http://127.0.0.1:" + server.getAddress().getPort());
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("session", 0).edit().putString("eid", "A100").putString("mob", "9000000001").putString("uidname", "Agent One").commit();
        // a real device signs the app; Robolectric gives it no certificate
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo("com.zalvozo.in").signatures =
                new Signature[]{new Signature(getClass().getResourceAsStream("/cert.der").readAllBytes())};
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    // taps the last view showing this text, as a user taps a button, and lets the requests finish
    static void tap(Activity activity, String text) {
        ArrayList<View> views = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        views.get(views.size() - 1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Object view, int id) {
        return ((TextView) (view instanceof Activity ? ((Activity) view).findViewById(id) : ((Dialog) view).findViewById(id))).getText().toString();
    }

    // the start, then the sender's mobile checked: Send_Money, or null where the check refuses
    static Send_Money open(String mobile) {
        MainActivity_Desh desh = Robolectric.buildActivity(MainActivity_Desh.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        tap(desh, "Send Money");
        Check_Mobile check = Robolectric.buildActivity(Check_Mobile.class, shadowOf(desh).getNextStartedActivity()).setup().get();
        ((TextView) check.findViewById(R.id.mobile)).setText(mobile);
        shadowOf(check).clearNextStartedActivities();
        tap(check, "Check");
        Intent next = shadowOf(check).getNextStartedActivity();
        return next == null ? null : Robolectric.buildActivity(Send_Money.class, next).setup().get();
    }

    // picks the second beneficiary through the receiver field
    static void pick(Send_Money send) {
        send.findViewById(R.id.rid).performClick();
        ShadowActivity.IntentForResult request = shadowOf(send).getNextStartedActivityForResult();
        assertEquals(101, request.requestCode);
        Bus_from_SelectionActivity_Money list = Robolectric.buildActivity(Bus_from_SelectionActivity_Money.class, request.intent).setup().get();
        shadowOf((ListView) list.findViewById(R.id.list)).performItemClick(1);
        assertTrue(list.isFinishing());
        shadowOf(send).receiveResult(request.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
    }

    // Send_Money filled in, not yet sent
    static Send_Money fill(String amount, String pin) {
        Send_Money send = open("9876543210");
        pick(send);
        ((TextView) send.findViewById(R.id.amt)).setText(amount);
        ((TextView) send.findViewById(R.id.pin)).setText(pin);
        ((TextView) send.findViewById(R.id.modee)).setText("IMPS");
        return send;
    }

    static Send_Money send(String amount, String pin) {
        Send_Money send = fill(amount, pin);
        tap(send, "Send");
        return send;
    }

    static String next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void startShowsWeeklyLimitAndChecksSender() {
        MainActivity_Desh desh = Robolectric.buildActivity(MainActivity_Desh.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Weekly Limit - ₹25000.0", text(desh, R.id.limit));
        assertEquals("25000.0", MainActivity_Desh.ramtfunc());
        assertNull(open("9000000000"));
        assertEquals("Sender not registered", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void openShowsSenderLimitAndTransferableAmount() {
        Send_Money send = open("9876543210");
        assertEquals("Sender Limit - ₹20000.0", text(send, R.id.amtt));
        ((TextView) send.findViewById(R.id.amt)).setText("1000");
        assertEquals("Transferable Amount: ₹980.0", text(send, R.id.cash));
    }

    @Test
    public void modeAndReceiverArePicked() {
        Send_Money send = open("9876543210");
        send.findViewById(R.id.modee).performClick();
        Dialog modes = ShadowDialog.getLatestDialog();
        modes.findViewById(R.id.textView2).performClick();
        assertEquals("NEFT", text(send, R.id.modee));
        assertFalse(modes.isShowing());
        pick(send);
        assertEquals("Asha Devi-998877665544", text(send, R.id.rid));
    }

    @Test
    public void sendShowsReceiptThenDashboard() {
        send("1000", "1234");
        Dialog receipt = ShadowDialog.getLatestDialog();
        assertEquals("Amount - Rs980.0", text(receipt, R.id.textView2));
        assertEquals("Charges - Rs20.0", text(receipt, R.id.textView3));
        assertEquals("Trans ID - MT1001", text(receipt, R.id.textView4));
        assertEquals("Ac No - 998877665544", text(receipt, R.id.textView6));
        Send_Money send = send("1000", "1234");
        assertEquals("Trans ID - MT1002", text(ShadowDialog.getLatestDialog(), R.id.textView4));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnok).performClick();
        assertEquals(MainActivity_Desh.class.getName(), next(send));
    }

    @Test
    public void sendErrors() {
        send("1000", "");
        assertEquals("Pin required", ShadowToast.getTextOfLatestToast());
        send("1000", "9999");
        assertEquals("Incorrect PIN", ShadowToast.getTextOfLatestToast());
        send("30000", "1234");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("amount should be less than weekly limit"));
        send("21000", "1234");
        assertEquals("something went wrong", ShadowToast.getTextOfLatestToast());
        Send_Money notJson = fill("1000", "1234"), unreachable = fill("1000", "1234");
        System.setProperty("remit.url", System.getProperty("remit.url") + "/none");
        tap(notJson, "Send");
        assertEquals("Check Your Transaction History", ShadowToast.getTextOfLatestToast());
        assertEquals(Send_Money.class.getName(), next(notJson));
        server.stop(0);
        tap(unreachable, "Send");
        assertEquals(MainActivity_Desh.class.getName(), next(unreachable));
    }

    @Test
    public void otpHasSixDigitsAndIsKept() {
        long otp = Robolectric.buildActivity(Send_Money.class).get().otp();
        assertTrue(otp >= 100000 && otp <= 999999);
        assertEquals(String.valueOf(otp), Send_Money.storeotp);
    }
}
