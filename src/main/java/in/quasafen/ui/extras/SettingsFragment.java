/*
 * Shows two settings controls, seeds each from the default shared preferences and writes every
 * change straight back, so nothing has to be saved when the screen closes. The checkbox stores a
 * boolean. The text field stores its trimmed text or, when that text is blank, removes the key so
 * that readers fall back to their own default.
 */
package in.quasafen.ui.extras;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import in.quasafen.R;

/**
 * Settings screen. It holds the preferences the XMPP service reads from the default shared
 * preferences: "indicate_received" (send delivery receipts, default true) and "resource" (the
 * XMPP resource, default "mobile", used from the next connection on).
 */
public class SettingsFragment extends Fragment {

	static final String PREF_INDICATE_RECEIVED = "indicate_received";
	static final String PREF_RESOURCE = "resource";
	static final String DEFAULT_RESOURCE = "mobile";

	public static SettingsFragment newInstance() {
		return new SettingsFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_settings, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

		CheckBox indicateReceived = (CheckBox) view.findViewById(R.id.fragment_settings_indicate_received);
		// The stored state is set before the listener is attached, so seeding the checkbox does
		// not write the value back.
		indicateReceived.setChecked(preferences.getBoolean(PREF_INDICATE_RECEIVED, true));
		indicateReceived.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// commit() writes synchronously on the UI thread, so the new value is persisted by
				// the time the tap handler returns.
				preferences.edit().putBoolean(PREF_INDICATE_RECEIVED, isChecked).commit();
			}
		});

		EditText resource = (EditText) view.findViewById(R.id.fragment_settings_resource);
		// As with the checkbox, the text is filled in before the watcher is added, so this setText
		// causes no write.
		resource.setText(preferences.getString(PREF_RESOURCE, DEFAULT_RESOURCE));
		resource.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Trimming means "  tablet " is stored as "tablet", and a field of only spaces
				// counts as empty. This runs on every keystroke, so each edit commits once.
				String value = s.toString().trim();
				// an empty field falls back to the default the service uses
				if (TextUtils.isEmpty(value)) {
					preferences.edit().remove(PREF_RESOURCE).commit();
				} else {
					preferences.edit().putString(PREF_RESOURCE, value).commit();
				}
			}
		});
	}
}
