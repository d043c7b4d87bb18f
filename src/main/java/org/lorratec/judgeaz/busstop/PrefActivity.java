/*
 * Settings screen that lets a signed-in user pick a four-level chain (language, then city, then
 * route, then voice) and records whether that chain changed during the visit. SettingsFragment
 * builds the preference views and launches FindListActivity for each level with request codes 150
 * to 153. onActivityResult stores the picked id and name, and when a level changes it clears and
 * disables the levels below it. onCreate snapshots the four ids into "_old" keys, and onPause
 * compares against them to write "preference_change". Each picker click first goes through
 * isSignedIn, which broadcasts a sign-up request when no user id is stored.
 */
package org.lorratec.judgeaz.busstop;

import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;

public class PrefActivity extends PreferenceActivity {
	private SharedPreferences prefs;

	public static class SettingsFragment extends  PreferenceFragment {

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.preference);
			PreferenceScreen preferenceScreen = getPreferenceScreen();
			Preference version = preferenceScreen.findPreference("version");
			PreferenceCategory infUser = (PreferenceCategory) preferenceScreen.findPreference("infuser");
			PreferenceCategory infChoice = (PreferenceCategory) preferenceScreen.findPreference("infcli");
			final Context context = this.getActivity();
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			Preference userAccount = infUser.findPreference("iclogin");
			// The account entry opens UserActivity only when signed in. Returning false leaves the
			// click unconsumed, so the preference's own handling still runs.
			userAccount.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					boolean signin = ((PrefActivity)getActivity()).isSignedIn();
					if ( signin ) {
						Intent userActivity = new Intent(context, UserActivity.class);
						getActivity().startActivity(userActivity);
					}
					return false;
				}
			});
			// Version name and code are read from preferences and fall back to empty and 0 when
			// they were never stored.
			version.setSummary(getString(R.string.version_app, prefs.getString("versionname", ""), prefs.getInt("versioncode", 0)));
			Preference choiceLang = infChoice.findPreference("iclang");
			// Each level's title shows its stored display name through the ic_suf format. The id
			// (e.g. "iclang") and the display name (e.g. "iclangvalue") are kept under separate
			// keys.
			choiceLang.setTitle(getString(R.string.ic_lang)+getString(R.string.ic_suf, prefs.getString("iclangvalue", "")));
			choiceLang.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					boolean signin = ((PrefActivity)getActivity()).isSignedIn();
					if ( signin ) {
						Intent findActivity = new Intent(context, FindListActivity.class);
						findActivity.putExtra("intenttype", "lang");
						findActivity.putExtra("id", prefs.getString("iclang", ""));
						// Request code 150 routes the result to the language branch of
						// onActivityResult; the current id goes along as "id".
						getActivity().startActivityForResult(findActivity, 150);
					}
					return false;
				}
			});
			Preference choiceCity = infChoice.findPreference("iccity");
			choiceCity.setTitle(getString(R.string.ic_city)+getString(R.string.ic_suf, prefs.getString("iccityvalue", "")));
			// A level is enabled only once the level above it has a non-empty id, so city needs a
			// language, route needs a city and voice needs a route.
			choiceCity.setEnabled(!prefs.getString("iclang", "").equals(""));
			choiceCity.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					boolean signin = ((PrefActivity)getActivity()).isSignedIn();
					if ( signin ) {
						Intent findActivity = new Intent(context, FindListActivity.class);
						findActivity.putExtra("intenttype", "city");
						// The "idcity" extra always carries the parent level's id: the language id
						// here, the city id for routes and the route id for voices.
						findActivity.putExtra("idcity", prefs.getString("iclang", ""));
						findActivity.putExtra("id", prefs.getString("iccity", ""));
						getActivity().startActivityForResult(findActivity, 151);
					}
					return false;
				}
			});
			Preference choiceRoute = infChoice.findPreference("icroute");
			choiceRoute.setTitle(getString(R.string.ic_route)+getString(R.string.ic_suf, prefs.getString("icroutevalue", "")));
			choiceRoute.setEnabled(!prefs.getString("iccity", "").equals(""));
			choiceRoute.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					boolean signin = ((PrefActivity)getActivity()).isSignedIn();
					if ( signin ) {
						Intent findActivity = new Intent(context, FindListActivity.class);
						findActivity.putExtra("intenttype", "route");
						findActivity.putExtra("idcity", prefs.getString("iccity", ""));
						findActivity.putExtra("id", prefs.getString("icroute", ""));
						getActivity().startActivityForResult(findActivity, 152);
					}
					return false;
				}
			});
			Preference choiceVoice = infChoice.findPreference("icvoice");
			choiceVoice.setTitle(getString(R.string.ic_voice)+getString(R.string.ic_suf, prefs.getString("icvoicevalue", "")));
			choiceVoice.setEnabled(!prefs.getString("icroute", "").equals(""));
			choiceVoice.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					boolean signin = ((PrefActivity)getActivity()).isSignedIn();
					if ( signin ) {
						Intent findActivity = new Intent(context, FindListActivity.class);
						findActivity.putExtra("intenttype", "voice");
						findActivity.putExtra("idcity", prefs.getString("icroute", ""));
						findActivity.putExtra("id", prefs.getString("icvoice", ""));
						getActivity().startActivityForResult(findActivity, 153);
					}
					return false;
				}
			});
			PreferenceCategory infAppStyle = (PreferenceCategory) preferenceScreen.findPreference("appstyle");
			Preference limitin = infAppStyle.findPreference("iclimin");
			limitin.setTitle(getString(R.string.ic_limitin)+getString(R.string.ic_suf, prefs.getString("iclimin", "")));
			limitin.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// The title is built from newValue because the stored value is not yet written
					// when this listener runs; returning true lets the new value be saved.
					preference.setTitle(getString(R.string.ic_limitin)+getString(R.string.ic_suf, newValue));
					return true;
				}
			});
			Preference limitout = infAppStyle.findPreference("iclimout");
			limitout.setTitle(getString(R.string.ic_limitout)+getString(R.string.ic_suf, prefs.getString("iclimout", "")));
			limitout.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					preference.setTitle(getString(R.string.ic_limitout)+getString(R.string.ic_suf, newValue));
					return true;
				}
			});
		}
	}

	/**
	 * Returns whether a user id is stored. When none is, it broadcasts a "signnew" request and
	 * returns false, so a picker click before sign-in starts sign-up instead of opening the list.
	 */
	public boolean isSignedIn() {
		String userId = prefs.getString("userid", "");
		if ( userId.equals("") ) {
			Intent user = new Intent("org.lorratec.judgeaz.busstoploc");
			user.putExtra("type", "updatedata");
			user.putExtra("whatload", "signnew");
			user.putExtra("idload", "");
			PrefActivity.this.sendBroadcast(user);
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Applies a level picked in FindListActivity. resultCode is not checked: a missing Intent, or
	 * missing "id"/"name" extras, act as an empty choice, which clears that level. The fragment is
	 * found by the "fr" tag given in onCreate.
	 */
	@Override
    protected void onActivityResult (int requestCode, int resultCode, final Intent data) {
		String idValue = "";
		String nameValue = "";
		if ( data != null && data.hasExtra("id") ) {
			idValue = data.getStringExtra("id");
		}
		if ( data != null && data.hasExtra("name") ) {
			nameValue = data.getStringExtra("name");
		}
		FragmentManager fragmentManager = this.getFragmentManager();
		SettingsFragment fr = (SettingsFragment)fragmentManager.findFragmentByTag("fr");
		PreferenceScreen preferenceScreen = fr.getPreferenceScreen();
		switch (requestCode) {
			case 150: // lang
				preferenceScreen.findPreference("iclang").setTitle(getString(R.string.ic_lang)+getString(R.string.ic_suf, nameValue));
				// The stored id is compared before it is overwritten below. A new or empty id
				// resets city, route and voice, and enables city only for a non-empty id. Example:
				// with stored "2", picking "5" clears the three lower levels, while picking "2"
				// again keeps them and enables city.
				if ( idValue.equals("") || !prefs.getString("iclang", "").equals(idValue) ) {
					preferenceScreen.findPreference("iccity").setEnabled(!idValue.equals(""));
					preferenceScreen.findPreference("iccity").setTitle(R.string.ic_city);
					preferenceScreen.findPreference("icroute").setEnabled(false);
					preferenceScreen.findPreference("icroute").setTitle(R.string.ic_route);
					preferenceScreen.findPreference("icvoice").setEnabled(false);
					preferenceScreen.findPreference("icvoice").setTitle(R.string.ic_voice);
					prefs.edit().putString("iccity", "")
							.putString("iccityvalue", "")
							.putString("icroute", "")
							.putString("icroutevalue", "")
							.putString("icvoice", "")
							.putString("icvoicevalue", "")
							.apply();
				} else {
					preferenceScreen.findPreference("iccity").setEnabled(true);
					if ( !prefs.getString("iclang", "").equals(idValue) ) {
						preferenceScreen.findPreference("iccity").setTitle(R.string.ic_city);
					}
				}
				prefs.edit().putString("iclang", idValue).putString("iclangvalue", nameValue).apply();
				break;
			case 151: // city
				preferenceScreen.findPreference("iccity").setTitle(getString(R.string.ic_city)+getString(R.string.ic_suf, nameValue));
				// Same rule one level down: a changed or empty city clears route and voice.
				if ( idValue.equals("") || !prefs.getString("iccity", "").equals(idValue) ) {
					preferenceScreen.findPreference("icroute").setEnabled(!idValue.equals(""));
					preferenceScreen.findPreference("icroute").setTitle(R.string.ic_route);
					preferenceScreen.findPreference("icvoice").setEnabled(false);
					preferenceScreen.findPreference("icvoice").setTitle(R.string.ic_voice);
					prefs.edit().putString("icroute", "")
							.putString("icroutevalue", "")
							.putString("icvoice", "")
							.putString("icvoicevalue", "")
							.apply();
				} else {
					preferenceScreen.findPreference("icroute").setEnabled(true);
					if ( !prefs.getString("iccity", "").equals(idValue) ) {
						preferenceScreen.findPreference("icroute").setTitle(R.string.ic_route);
					}
				}
				prefs.edit().putString("iccity", idValue).putString("iccityvalue", nameValue).apply();
				break;
			case 152: // route
				preferenceScreen.findPreference("icroute").setTitle(getString(R.string.ic_route)+getString(R.string.ic_suf, nameValue));
				// A changed or empty route clears only the voice.
				if ( idValue.equals("") || !prefs.getString("icroute", "").equals(idValue) ) {
					preferenceScreen.findPreference("icvoice").setEnabled(!idValue.equals(""));
					preferenceScreen.findPreference("icvoice").setTitle(R.string.ic_voice);
					prefs.edit().putString("icvoice", "")
							.putString("icvoicevalue", "")
							.apply();
				} else {
					preferenceScreen.findPreference("icvoice").setEnabled(true);
					if ( !prefs.getString("icroute", "").equals(idValue) ) {
						preferenceScreen.findPreference("icvoice").setTitle(R.string.ic_voice);
					}
				}
				prefs.edit().putString("icroute", idValue).putString("icroutevalue", nameValue).apply();
				break;
			case 153: // voice
				// Voice is the last level, so nothing below it is reset.
				preferenceScreen.findPreference("icvoice").setTitle(getString(R.string.ic_voice)+getString(R.string.ic_suf, nameValue));
				prefs.edit().putString("icvoice", idValue).putString("icvoicevalue", nameValue).apply();
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	    // prefs must be assigned first, since the theme choice and isSignedIn below both read it.
	    this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
		int theme = prefs.getString("apptheme", "light").equals("light") ?
				R.style.AppThemeLight : R.style.AppTheme;
		setTheme( theme );
		super.onCreate(savedInstanceState);
		// Snapshots the chain on entry, not when the screen is recreated (e.g. turned), so onPause
		// can tell whether anything changed during this visit.
		if ( savedInstanceState == null ) {
			prefs.edit().putString("iclang_old", prefs.getString("iclang", ""))
					.putString("iccity_old", prefs.getString("iccity", ""))
					.putString("icroute_old", prefs.getString("icroute", ""))
					.putString("icvoice_old", prefs.getString("icvoice", ""))
					.apply();
		}
		// The fragment is tagged "fr" so onActivityResult can look it up; replace leaves a single
		// settings fragment in the content area.
		getFragmentManager().beginTransaction().replace(android.R.id.content,
				new SettingsFragment(), "fr").commit();
		// When signed in, a "signin" broadcast is sent; when not, isSignedIn has already sent
		// "signnew".
		boolean signin = isSignedIn();
	    if ( signin ) {
		    Intent user = new Intent("org.lorratec.judgeaz.busstoploc");
		    user.putExtra("type", "updatedata");
		    user.putExtra("whatload", "signin");
		    user.putExtra("idload", "");
		    PrefActivity.this.sendBroadcast(user);
	    }
	}

	@Override
	public void onDestroy () {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// This is true when any of the four ids differs from its snapshot. Example: iccity "7"
		// against iccity_old "" gives true even if the other three match. The flag is rewritten on
		// every pause, so it reflects all changes since the screen was entered.
		boolean change = !prefs.getString("iclang", "").equals(prefs.getString("iclang_old", "")) ||
				!prefs.getString("iccity", "").equals(prefs.getString("iccity_old", "")) ||
				!prefs.getString("icvoice", "").equals(prefs.getString("icvoice_old", "")) ||
				!prefs.getString("icroute", "").equals(prefs.getString("icroute_old", ""));
		Log.i("BusStopPreference", "preference_change " + change);
		prefs.edit().putBoolean("preference_change", change).apply();
		super.onPause();
	}
}
