/*
 * Shows a user account screen filled from the default shared preferences and wires its buttons to
 * browser links, broadcasts and a promo screen. onCreate applies the saved theme, broadcasts a
 * request for "info" on the busstoploc action, registers a permission-guarded receiver for
 * busstopinfo replies, then fills the screen with the default expiry text. A "usertype" reply
 * refills everything with its expiry date, while a "userpromo" reply replaces only the promo line.
 * The receiver stays registered from onCreate until onDestroy.
 */
package org.lorratec.judgeaz.busstop;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class UserActivity extends AppCompatActivity {
    private BroadcastReceiver receiver;

    private void setPromo(String promoStatus) {
        ((TextView)findViewById(R.id.tvPromo)).setText(getString(R.string.user_promo, promoStatus));
    }

    /**
     * Reads all shown values from preferences on every call, and date only fills the expiry line;
     * setOnClickListener replaces the previous listener, so repeated calls from onCreate and the
     * receiver rebind buttons instead of stacking listeners.
     */
    private void updateUserInfo(String date){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        ((TextView)findViewById(R.id.tvUserid)).setText(getString(R.string.user_idlog,
                sharedPref.getString("userid", "")));

        ((TextView)findViewById(R.id.tvPromo)).setText(getString(R.string.user_promo,
                sharedPref.getString("userpromo", "")));

        ((TextView)findViewById(R.id.tvExp)).setText(getString(R.string.user_exp, date));

        ((TextView)findViewById(R.id.tvNews)).setText(sharedPref.getString("news", ""));

        String login = sharedPref.getString("userlogin", "");
        Button bLogin = findViewById(R.id.bLogin);
        TextView tvLogin = findViewById(R.id.tvLogin);
        // An empty login or the literal text "null" both count as logged out; for example, a
        // stored "null" takes the warning branch.
        if (!login.equals("") && !login.equals("null")){
            tvLogin.setText(getString(R.string.user_login, login));
            bLogin.setText(R.string.user_lc);
            final String url = sharedPref.getString("userurl", "");
            // With an empty userurl the button shows the cabinet label but gets no listener here,
            // so it keeps whatever listener an earlier call set, or none.
            if (!url.equals("")) {
                bLogin.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.v("BusStopUser", url);
                        Uri address = Uri.parse(url);
                        Intent open = new Intent(Intent.ACTION_VIEW, address);
                        // resolveActivity returns null when no app can open the URI, so
                        // startActivity is skipped; the screen closes either way.
                        if (open.resolveActivity(getPackageManager()) != null) {
                            startActivity(open);
                        }
                        finish();
                    }
                });
            }
        } else {
            tvLogin.setText(R.string.user_warn);
            tvLogin.setTextColor(getResources().getColor(R.color.colorWarning));
            bLogin.setText(R.string.user_worddrop);
            bLogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Requests "became" data through the same broadcast action used for info and
                    // promo, then closes this screen.
                    Intent forLoc = new Intent("org.lorratec.judgeaz.busstoploc");
                    forLoc.putExtra("type", "updatedata");
                    forLoc.putExtra("whatload","became");
                    sendBroadcast(forLoc);
                    finish();
                }
            });
        }
        Button bPay = findViewById(R.id.bPay);
        // The pay link is read once when the listener is bound, so later preference changes apply
        // only after updateUserInfo runs again.
        final String payUrl = sharedPref.getString("userpay", "");
        bPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v("BusStopUser", payUrl);
                Uri address = Uri.parse(payUrl);
                Intent open = new Intent(Intent.ACTION_VIEW, address);
                if (open.resolveActivity(getPackageManager()) != null) {
                    startActivity(open);
                }
                finish();
            }
        });
        Button getProm = findViewById(R.id.bGetpromo);
        getProm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                // Unlike the other broadcast buttons, this one leaves the screen open, so a
                // "userpromo" reply can still reach the receiver and update the promo line.
                Intent forLoc = new Intent("org.lorratec.judgeaz.busstoploc");
                forLoc.putExtra("type", "updatedata");
                forLoc.putExtra("whatload","promo");
                sendBroadcast(forLoc);
            }
        });
        // Inside the anonymous listener, this refers to the listener, so the activity is captured
        // for the Intent constructor.
        final Context context = this;
        Button setProm = findViewById(R.id.bSetpromo);
        setProm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent setPromo = new Intent(context, HidenActivity.class);
                setPromo.setAction("org.lorratec.judgeaz.busstoppromo");
                startActivity(setPromo);
            }
        });
    }

    private void refreshDefaultExpiry(){
        updateUserInfo(getString(R.string.user_expdef));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView so the inflated views use
        // it; any value other than "light" selects AppTheme.
        setTheme(PreferenceManager.getDefaultSharedPreferences(this)
                .getString("apptheme", "light")
                .equals("light") ? R.style.AppThemeLight : R.style.AppTheme);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user);
        // Only the presence of "needpay" matters, not its value.
        if (getIntent().hasExtra("needpay")){
            Button bp = findViewById(R.id.bPay);
            bp.getContext().setTheme(R.style.PayStyle_Need);
        }

        Intent forLoc = new Intent("org.lorratec.judgeaz.busstoploc");
        forLoc.putExtra("type", "updatedata");
        forLoc.putExtra("whatload","info");
        sendBroadcast(forLoc);

        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String userType = intent.getStringExtra("usertype");
                // Broadcasts without a usertype extra are ignored, and unknown types match no
                // case.
                if (userType == null) {
                    return;
                }
                switch (userType) {
                    case "usertype":
                        String date = getString(R.string.user_expdef);
                        // Without uservalue the expiry line falls back to the default expiry text.
                        if(intent.hasExtra("uservalue")){
                            date = intent.getStringExtra("uservalue");
                        }
                        updateUserInfo(date);
                        break;
                    case "userpromo":
                        setPromo(intent.getStringExtra("uservalue"));
                        break;
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter("org.lorratec.judgeaz.busstopinfo");
        // Only senders holding this permission can deliver broadcasts to this receiver.
        registerReceiver(receiver, intentFilter, "org.lorratec.judgeaz.busstop.permission.BROADCAST", null);

        // Fills the screen at once with the default expiry text, which stays until a "usertype"
        // reply arrives.
        refreshDefaultExpiry();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(receiver);
        super.onDestroy();
    }
}
