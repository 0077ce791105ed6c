/*
 * Collects a ten-digit mobile number and hands it, without the country code, to the parent
 * fragment through onSmsNumberProvidedListener. The parent is bound as the callback when the
 * fragment attaches. Once the view exists, a text watcher keeps the proceed button enabled only
 * while the text passes isValidNumber. Both the button and the keyboard's send action lead to
 * proceedNumber.
 */
package in.quasafen.ui.welcome;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import in.quasafen.R;
import in.quasafen.utils.LogUtils;
import in.quasafen.utils.Utils;

/**
 * Fragment to get the user's mobile number. The number is typed without the
 * country code; the parent adds "91".
 */
public class SmsNumberFragment extends Fragment implements View.OnClickListener {

	private static final String TAG = SmsNumberFragment.class.getSimpleName();

	public static final int SMS_NUMBER_LENGTH = 10;

	onSmsNumberProvidedListener mSmsNumberProvidedCallback;

	EditText mNumber;

	Button mProceedButton;

	//Parent fragment must implement this listener
	public interface onSmsNumberProvidedListener {
		void onSmsNumberProvided(String phoneNumber);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The listener is the parent fragment, not the activity passed in. A parent that does not
		// implement it fails here with a ClassCastException.
		onAttachFragment(getParentFragment());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_sms_number, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mNumber = (EditText) view.findViewById(R.id.fragment_sms_number_edittext_number);
		mProceedButton = (Button) view.findViewById(R.id.fragment_sms_number_button_proceed);
		// Set once up front so the button starts in step with whatever text the field holds now;
		// the watcher below covers later edits.
		mProceedButton.setEnabled(isValidNumber(mNumber.getText().toString()));
		mProceedButton.setOnClickListener(this);

		mNumber.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The send key is honoured only while the button is enabled, so the keyboard path
				// obeys the same validity check as the button. Returning false leaves the action
				// unconsumed.
				if (actionId == EditorInfo.IME_ACTION_SEND && mProceedButton.isEnabled()) {
					proceedNumber(v.getText().toString());
				}
				return false;
			}
		});

		mNumber.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				mProceedButton.setEnabled(isValidNumber(s.toString()));
			}
		});
	}

	/**
	 * Ten digits that, with the country code the parent adds, make a valid mobile number.
	 */
	static boolean isValidNumber(String number) {
		// The checks short-circuit in order. "98765" fails on length and "98765-4321" fails on the
		// digit pattern. Only ten ASCII digits such as "9876543210" reach Utils.mobileIsValid,
		// which receives them as "919876543210".
		return number.length() == SMS_NUMBER_LENGTH && number.matches("[0-9]+")
				&& Utils.mobileIsValid("91" + number);
	}

	private void proceedNumber(String number) {
		LogUtils.LOGD(TAG, "proceedNumber");
		// Passes the number as typed, without the "91" prefix.
		mSmsNumberProvidedCallback.onSmsNumberProvided(number);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.fragment_sms_number_button_proceed:
			proceedNumber(mNumber.getText().toString());
			break;
		default:
			break;
		}
	}

	public void onAttachFragment(Fragment fragment) {
		try {
			mSmsNumberProvidedCallback = (onSmsNumberProvidedListener) fragment;
		} catch (ClassCastException e) {
			throw new ClassCastException(fragment.toString()
					+ " must implement onSmsNumberProvidedListener");
		}
	}
}
