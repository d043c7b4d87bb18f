/*
 * Drives the account screen and sign-in through the app's own broadcasts and menu, against the
 * HTTP server that Host starts. Checks what the user sees: account fields, promo codes, the
 * web-login and pay links, the news dialog, the network alerts and a connection error. Each dialog
 * check first waits for a HidenActivity start to be taken off the queue of started activities,
 * then reads the latest AlertDialog.
 */
package org.lorratec.judgeaz.busstop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The account screen, news, the network checks and error messages, against the server stand-in. */
public class AccountTest extends AppTest {
    /**
     * News text read by account(), checked by the news test.
     */
    private String news;

    /** Signs up, opens the account screen once it is refreshed, and reads the news dialog that sign-in brings. */
    private UserActivity account() throws Exception {
        // Signing up ends when a user id is stored. Menu item 2 then opens the account screen.
        Host.request("signnew", "");
        Host.await(() -> !Host.prefs().getString("userid", "").isEmpty());
        shadowOf(main).clickMenuItem(2);
        UserActivity account = Host.open(UserActivity.class);
        // The experience line showing 0 marks that the account data has been refreshed from the
        // server.
        Host.await(() -> text(account, R.id.tvExp).equals(main.getString(R.string.user_exp, "0")));
        // Reading the news here also takes its HidenActivity start off the queue, so later dialog
        // waits only see new dialogs.
        news = dialogMessage();
        return account;
    }

    private static String text(UserActivity account, int id) {
        return ((TextView) account.findViewById(id)).getText().toString();
    }

    private static String dialogMessage() throws Exception {
        // Host.open skips other started activities and returns null until a HidenActivity start
        // appears, so the await polls until the dialog has been started.
        Host.await(() -> Host.open(HidenActivity.class) != null);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Opens the promo dialog, takes its HidenActivity start off the queue, types the code into
     * etPromo and confirms.
     */
    private static void enterPromo(UserActivity account, String code) {
        account.findViewById(R.id.bSetpromo).performClick();
        Host.open(HidenActivity.class);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.etPromo)).setText(code);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The device's browser, which the account screen's links open. */
    private static void installBrowserFor(String url) {
        // Registers an activity for a VIEW intent on exactly this URL, so the package manager
        // resolves that intent.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(Host.app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), browser);
    }

    @Test
    public void theAccountScreenRefreshesAndHandsOutAndTakesPromoCodes() throws Exception {
        UserActivity account = account();
        // User 1000 is the id the server hands out on sign-up.
        assertEquals(main.getString(R.string.user_idlog, "1000"), text(account, R.id.tvUserid));
        assertEquals(main.getString(R.string.user_warn), text(account, R.id.tvLogin));
        account.findViewById(R.id.bGetpromo).performClick();
        // The promo code the server hands out is built from the user id: id 1000 gives P1000.
        Host.await(() -> text(account, R.id.tvPromo).equals(main.getString(R.string.user_promo, "P1000")));
        enterPromo(account, "NOPE");
        // An unknown code comes back with the 404 message.
        assertEquals(main.getString(R.string.err_404), dialogMessage());
        // Clears the stored promo so the await below can only pass once the accepted code has been
        // stored again.
        Host.prefs().edit().putString("userpromo", "").commit();
        enterPromo(account, "P1000");
        Host.await(() -> Host.prefs().getString("userpromo", "").equals("P1000"));
    }

    @Test
    public void aWebLoginIsAskedForShownAndThenOpensTheCabinet() throws Exception {
        UserActivity account = account();
        account.findViewById(R.id.bLogin).performClick();
        // The last eight hex characters of the link vary, so they are cut off before comparing
        // with the link formatted with an empty tail.
        assertEquals(main.getString(R.string.user_link, "http://api.busstop.example/cabinet?id=1000", ""),
                dialogMessage().replaceAll("[0-9a-f]{8}$", ""));
        // Logging out and fetching info again shows that the web login now exists on the server:
        // the login becomes user1000.
        Host.command("logout");
        Host.request("info", "");
        Host.await(() -> Host.prefs().getString("userlogin", "").equals("user1000"));
        String cabinet = Host.prefs().getString("userurl", "");
        installBrowserFor(cabinet);
        shadowOf(main).clickMenuItem(2);
        UserActivity again = Host.open(UserActivity.class);
        // With a login stored, the button reads as the cabinet link.
        assertEquals(main.getString(R.string.user_lc), text(again, R.id.bLogin));
        again.findViewById(R.id.bLogin).performClick();
        assertEquals(cabinet, shadowOf(again).getNextStartedActivity().getDataString());
    }

    @Test
    public void payOpensThePayLink() throws Exception {
        UserActivity account = account();
        String pay = Host.prefs().getString("userpay", "");
        installBrowserFor(pay);
        account.findViewById(R.id.bPay).performClick();
        // The pay link carries the user id.
        assertEquals("http://api.busstop.example/pay?id=1000", shadowOf(account).getNextStartedActivity().getDataString());
    }

    @Test
    public void newsAfterSignInIsShownOnceAndKept() throws Exception {
        account();
        assertEquals("Добавлен город Псков\r\nНовые голоса для маршрутов Твери\r\n", news);
        // The id of the last news item shown is kept. After the re-fetch no HidenActivity is
        // started, so the same news is not shown twice.
        assertEquals("2", Host.prefs().getString("lastnews", ""));
        Host.command("logout");
        Host.request("info", "");
        Host.idle();
        assertNull(Host.open(HidenActivity.class));
    }

    @Test
    public void withoutANetworkTheAlertRetries() throws Exception {
        // -1 means no active network.
        Host.network(-1);
        Host.request("signnew", "");
        assertEquals(main.getString(R.string.need_net), dialogMessage());
        Host.network(ConnectivityManager.TYPE_WIFI);
        // Confirming retries the request; with Wi-Fi back, sign-up now completes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.await(() -> !Host.prefs().getString("userid", "").isEmpty());
    }

    @Test
    public void onMobileDataTheWarningsYesGoesOn() throws Exception {
        Host.network(ConnectivityManager.TYPE_MOBILE);
        Host.request("signnew", "");
        assertEquals(main.getString(R.string.need_net_wifi), dialogMessage());
        // On mobile data nothing is sent until the warning is confirmed, so no user id exists yet.
        assertTrue(Host.prefs().getString("userid", "").isEmpty());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.await(() -> !Host.prefs().getString("userid", "").isEmpty());
    }

    @Test
    public void aConnectionErrorIsShown() throws Exception {
        // The proxy port is read before the server stops. After the stop, the proxy is pointed at
        // that port again, where nothing listens any more, so the request is refused. The finally
        // block clears both properties so they do not affect later tests.
        int port = Integer.parseInt(System.getProperty("http.proxyPort"));
        Host.stop();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        try {
            Host.request("signnew", "");
            assertTrue(dialogMessage().contains("Connection refused"));
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }
}
