/*
 * Collects a six-digit SMS code, checks it against the code the parent fragment supplies, and
 * hands the verify button to the parent once they match. The parent fragment is cast to
 * onSmsCodeVerificationListener on attach and provides the expected code, handles resends and
 * performs verification. Becoming visible starts a 60-second countdown and unbinds the XMPP
 * connection through the listener; the resend button stays disabled until the countdown finishes.
 * Becoming hidden or detaching cancels the countdown and clears the entry. The verify button is
 * enabled only while the text is exactly SMS_CODE_VERIFY_LENGTH characters long.
 */
package in.quasafen.ui.welcome;

import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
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
import in.quasafen.utils.CroutonUtils;
import in.quasafen.utils.LogUtils;

/**
 * Fragment to get user's sms verification code
 */

public class SmsCodeVerifyFragment extends Fragment
implements View.OnClickListener {
	private static final String TAG = SmsCodeVerifyFragment.class.getSimpleName();

	onSmsCodeVerificationListener mSmsCodeVerificationListenerCallback;

	/**
	 * Exact length the typed code must have before the verify button is enabled or the keyboard
	 * send action is accepted.
	 */
	public static final int SMS_CODE_VERIFY_LENGTH = 6;

	String mJabberId;

	Button mResendCode, mVerifyCodeButton;

	EditText mCode;

	/**
	 * Replaced with a new timer on each startCountdownTimer call, and cancelled both on a matching
	 * code and when the fragment is hidden.
	 */
	CountDownTimer mCountDownTimer;

	TextView mTimerMessage;

	//Parent fragment must implement this listener
	public interface onSmsCodeVerificationListener {
		public void onCodeResend();
		public void onSmsCodeVerify(Button responder);
		public String getVerifyCode();
		public void onFragmentVisibleUnbindXmppConnection();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The callback comes from the parent fragment, not the activity, so this fragment must be
		// nested; a parent that does not implement the interface makes attach fail with a
		// ClassCastException.
		onAttachFragment(getParentFragment());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_sms_code_verify, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		//setting up the buttons & edittext
		mResendCode = (Button) view.findViewById(R.id.fragment_sms_code_verify_button_resend_code);
		mVerifyCodeButton = (Button) view.findViewById(R.id.fragment_sms_code_verify_button_verify);
		mCode = (EditText) view.findViewById(R.id.fragment_sms_code_verify_edittext_verify_code);
		// Both buttons start disabled: resend waits for the countdown to finish, and verify waits
		// for a full-length code.
		mResendCode.setEnabled(false);
		mVerifyCodeButton.setEnabled(false);
		mResendCode.setOnClickListener(this);
		mVerifyCodeButton.setOnClickListener(this);
		mTimerMessage = (TextView) view.findViewById(R.id.fragment_sms_code_verify_explain_text);
		mTimerMessage.setText(getResources().getString(R.string.trans_notification));
		
		mCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					String mCodeString = v.getText().toString();
					// The isEnabled check blocks a second send while verification is in progress,
					// because a matching code disables the button.
					if(mCodeString.length() == SMS_CODE_VERIFY_LENGTH && mVerifyCodeButton.isEnabled()) {
						proceedCodeVerification(mCodeString);
					}
				}
				// Returning false leaves the keyboard's default handling of the action in place.
				return false;
			}
		});

		mCode.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// For example, typing the sixth character enables the button, and deleting one
				// character disables it again.
				if(s.length() == SMS_CODE_VERIFY_LENGTH) {
					mVerifyCodeButton.setEnabled(true);
				} else {
					mVerifyCodeButton.setEnabled(false);

				} 
			}
		});
	}

	/**
	 * to proceed with the user's validation process
	 * @param code
	 */
	private void proceedCodeVerification(String code) {
		LogUtils.LOGD(TAG, "proceedCodeVerification");
		// The match is an exact string comparison with the code the parent holds; on a mismatch
		// only a message is shown and the countdown keeps running.
		if(code.equals(mSmsCodeVerificationListenerCallback.getVerifyCode())){
			mVerifyCodeButton.setText(R.string.veryfying);
			mVerifyCodeButton.setEnabled(false);
			// Stopping the countdown and disabling resend stops the user from requesting a new
			// code while the parent verifies this one.
			mCountDownTimer.cancel();
			mResendCode.setEnabled(false);
			mSmsCodeVerificationListenerCallback.onSmsCodeVerify(mVerifyCodeButton);
			LogUtils.LOGD(TAG, "proceedCodeVerificationSUMIT_SUCCESS");
		} else{
			CroutonUtils.showCrouton(getActivity(), CroutonUtils.CROUTON_CUSTOM_CODE_RESEND);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		System.out.println("View is onResume");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
		case R.id.fragment_sms_code_verify_button_resend_code:
			mSmsCodeVerificationListenerCallback.onCodeResend();
			// Restarts the full 60-second wait, so resend is disabled again.
			startCountdownTimer();
			break;
		case R.id.fragment_sms_code_verify_button_verify:
			String mCodeString = mCode.getText().toString();
			proceedCodeVerification(mCodeString);
		default:
			break;
		}
	}

	@Override
	public void setMenuVisibility(boolean visible) {
		super.setMenuVisibility(visible);
		// The visible branch needs the views from onViewCreated, because startCountdownTimer and
		// the button text use them without null checks.
		if (visible){

			startCountdownTimer();
			mVerifyCodeButton.setText(R.string.submit_code);
			if (mSmsCodeVerificationListenerCallback != null) {
				mSmsCodeVerificationListenerCallback.onFragmentVisibleUnbindXmppConnection();
			}
		} else {
			if (mCountDownTimer != null){
				mCountDownTimer.cancel();
			}
			// The hidden branch can run before the views exist or from onDetach, so each field is
			// checked first.
			if(mResendCode != null && mCode != null) {
				mResendCode.setEnabled(false);
				mCode.setText("");
			}
		}
	}

	private void startCountdownTimer(){

		mTimerMessage.setText(getResources().getString(R.string.trans_notification));
		mResendCode.setEnabled(false);
		mCountDownTimer = new CountDownTimer(60000, 1000) {

			@Override
			public void onTick(long millisUntilFinished) {
				// For example, with 45000 ms left this gives 0 minutes and 45 seconds.
				int minutes = (int) millisUntilFinished / 60000;
				int seconds = (int) (millisUntilFinished / 1000) % 60;

				mTimerMessage.setText(getResources().getQuantityString(R.plurals.trans_notification, 4, minutes, seconds));
			}

			@Override
			public void onFinish() {
				mTimerMessage.setText(getResources().getQuantityString(R.plurals.trans_notification, 1));
				// Resend becomes available only after the full minute has run out.
				mResendCode.setEnabled(true);
			}
		}.start();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Reuses the hidden path so the countdown is cancelled when the fragment leaves.
		setMenuVisibility(false);
	}

	public void onAttachFragment(Fragment fragment) {
		try {
			// A null parent casts without error and leaves the callback null, which
			// setMenuVisibility checks for.
			mSmsCodeVerificationListenerCallback = (onSmsCodeVerificationListener) fragment;
		} catch (ClassCastException e) {
			throw new ClassCastException(
					fragment.toString()
					+ " must implement onSmsCodeVerificationListener");
		}
	}
}
