/*
 * Shows one dialog chosen by the incoming Intent's action, then closes itself once the dialog is
 * answered or cancelled. The promo, toast, word and alert actions each build an AlertDialog from
 * the Intent's extras. The listener classes below either just finish the activity, or first send
 * an "org.lorratec.judgeaz.busstoploc" broadcast carrying extras such as "whatload" and "idload",
 * taken from the request or from the promo input. Nothing is returned to a caller: each outcome
 * leaves by broadcast, browser Intent or plain finish.
 */
package org.lorratec.judgeaz.busstop;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import java.util.Timer;
import java.util.TimerTask;

public class HidenActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The theme must be set before super.onCreate and setContentView so the views are built
		// with it; any stored value other than "light" selects AppTheme.
		int theme = prefs.getString("apptheme", "light").equals("light") ?
				R.style.AppThemeLight : R.style.AppTheme;
		setTheme(theme);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hiden);
		final Intent incoming = getIntent();
		String action = incoming.getAction();
		String alertType = incoming.getStringExtra("type");
		// An action that matches none of the cases shows no dialog and leaves the activity open.
		switch ( action ) {
			case "org.lorratec.judgeaz.busstoppromo": {
				AlertDialog.Builder promoDialog = new AlertDialog.Builder(this);
				LayoutInflater inflater = this.getLayoutInflater();
				final View view = inflater.inflate(R.layout.activity_promo, null);
				promoDialog.setView(view);
				promoDialog.setTitle(R.string.user_promotitle)
						.setCancelable(true)
						.setPositiveButton(R.string.user_input, new HidenActivity.PromoOnClickListener(view))
						.setOnCancelListener(new HidenActivity.HidenOnCancelListener());
				final AlertDialog promo = promoDialog.create();
				promo.show();
				break;
			}
			case "org.lorratec.judgeaz.busstoptoast": {
				String value = "";
				// A value of -1 means there was no "valuesecond" extra; the dialog is then not
				// cancelable and shows only an OK button.
				int timer = -1;
				if ( incoming.hasExtra("value") ) {
					value = incoming.getStringExtra("value");
				}
				Log.d("BusStopHiden", "toast " + value);
				if ( incoming.hasExtra("valuesecond") ) {
					// valuesecond must parse as a decimal integer. It is used as the auto-close
					// delay in milliseconds and, when 0, switches the dialog to a yes/no choice.
					timer = Integer.valueOf(incoming.getStringExtra("valuesecond"));
				}
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
				alertDialog.setMessage(value)
						.setCancelable(timer > -1)
						.setOnCancelListener(new HidenActivity.HidenOnCancelListener());
				// Zero selects the yes/no form, where yes broadcasts that the network type should
				// be ignored. Any other value, including -1, gets a single OK button that just
				// finishes.
				if ( timer != 0 ) {
					alertDialog.setPositiveButton(R.string.alert_ok, new HidenActivity.HidenOnClickListener());
				} else {
					alertDialog.setPositiveButton(R.string.need_net_yes, new HidenActivity.IgnoreNetTypeOnClickListener(incoming))
							.setNegativeButton(R.string.need_gps_no, new HidenActivity.HidenOnClickListener());
				}
				final AlertDialog alert = alertDialog.create();
				alert.show();
				// Example: valuesecond "3000" keeps the dialog up for 3000 ms; the timer then
				// closes it, cancels itself and finishes the activity.
				if ( timer > 0 ) {
					final Timer task = new Timer();
					task.schedule(new TimerTask() {
						@Override
						public void run() {
							alert.dismiss();
							task.cancel();
							finish();
						}
					}, timer);
				}
				break;
			}
			case "org.lorratec.judgeaz.busstopword": {
				String userid;
				if ( incoming.hasExtra("valuesecond") ) {
					userid = incoming.getStringExtra("valuesecond");
				} else {
					userid = "";
				}
				// The link is the "valuesecond" base with the stored user id appended as a query:
				// base "b" and user id "42" give "b?id=42", and with no base it becomes "?id=42".
				userid = userid + "?id=" + PreferenceManager.getDefaultSharedPreferences(this).getString("userid", "");
				AlertDialog.Builder alertAuth = new AlertDialog.Builder(this);
				alertAuth.setTitle(R.string.ic_login)
						.setMessage(getString(R.string.user_link, userid, incoming.getStringExtra("value")))
						.setCancelable(true)
						.setNegativeButton(R.string.user_lc, new HidenActivity.OpenLinkOnClickListener(userid))
						.setOnCancelListener(new HidenActivity.HidenOnCancelListener());
				final AlertDialog auth = alertAuth.create();
				auth.show();
				break;
			}
			case "org.lorratec.judgeaz.busstopalert":
				// A missing "type" extra makes alertType null and throws here; only "network" shows
				// a dialog.
				switch ( alertType ) {
					case "network": {
						AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
						alertDialog.setMessage(R.string.need_net)
								.setCancelable(false)
								.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
									@Override
									public void onClick( DialogInterface dialog, int which ) {
										// Asks the receiver to reload the same data with the
										// source tagged as network, passing "whatload" and
										// "idload" through unchanged from the request.
										Intent result = new Intent("org.lorratec.judgeaz.busstoploc");
										result.putExtra("type", "updatedata");
										result.putExtra("whatload", incoming.getStringExtra("whatload"));
										result.putExtra("idload", incoming.getStringExtra("idload"));
										result.putExtra("source", "network");
										HidenActivity.this.sendBroadcast(result);
										finish();
									}
								});
						final AlertDialog alert = alertDialog.create();
						alert.show();
						break;
					}
				}
				break;
		}
	}

	class OpenLinkOnClickListener implements DialogInterface.OnClickListener {
		String url;

		public OpenLinkOnClickListener ( String url ) {
			this.url = url;
		}

		@Override
		public void onClick( DialogInterface dialog, int which ) {
			Uri webpage = Uri.parse(url);
			Intent browser = new Intent(Intent.ACTION_VIEW, webpage);
			// The browser is started only when some activity can handle the view Intent; the
			// activity finishes either way.
			if ( browser.resolveActivity(getPackageManager()) != null ) {
				startActivity(browser);
			}
			finish();
		}
	}

	class IgnoreNetTypeOnClickListener implements DialogInterface.OnClickListener {
		Intent incoming;

		public IgnoreNetTypeOnClickListener ( Intent incoming ) {
			this.incoming = incoming;
		}

		@Override
		public void onClick( DialogInterface dialog, int which ) {
			Intent result = new Intent("org.lorratec.judgeaz.busstoploc");
			// Same shape as the network alert's reply but with type "ignorenettype"; it is sent
			// from the yes button of the zero-timer toast.
			result.putExtra("type", "ignorenettype");
			result.putExtra("whatload", incoming.getStringExtra("whatload"));
			result.putExtra("idload", incoming.getStringExtra("idload"));
			result.putExtra("source", "network");
			HidenActivity.this.sendBroadcast(result);
			finish();
		}
	}

	class PromoOnClickListener implements DialogInterface.OnClickListener {
		View view;

		public PromoOnClickListener ( View view ) {
			this.view = view;
		}

		@Override
		public void onClick( DialogInterface dialog, int which ) {
			Intent result = new Intent("org.lorratec.judgeaz.busstoploc");
			result.putExtra("type", "updatedata");
			result.putExtra("whatload", "setpromo");
			EditText input = view.findViewById(R.id.etPromo);
			// idload carries the promo text exactly as typed, which may be empty.
			result.putExtra("idload", input.getText().toString());
			HidenActivity.this.sendBroadcast(result);
			finish();
		}
	}

	/**
	 * Cancelling by back or an outside touch, where the dialog allows it, must also finish;
	 * otherwise the activity would stay open with no dialog.
	 */
	class HidenOnCancelListener implements DialogInterface.OnCancelListener {
		@Override
		public void onCancel( DialogInterface dialog ) {
			finish();
		}
	}

	class HidenOnClickListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick( DialogInterface dialog, int which ) {
			finish();
		}

	}
}
