/*
 * Shows terms and conditions with two checkboxes and enables the proceed button only while both
 * are checked. Pressing the button tells the parent fragment, which must implement
 * onTermsAcceptedListener, that the terms were accepted.
 */
package in.quasafen.ui.welcome;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import in.quasafen.R;

/**
 * Fragment to show Terms and Conditions
 */
public class TermsAndConditionsFragment extends Fragment implements View.OnClickListener {
	onTermsAcceptedListener mTermsAcceptedListenerCallback;

	// Parent fragment must implement this listener
	public interface onTermsAcceptedListener {
		void onTermsAccepted();
	}

	CheckBox mTermsCheckBox;

	CheckBox mLocationCheckBox;

	Button mProceed;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The listener is taken from the parent fragment, so this fragment has to be nested inside
		// one.
		onAttachFragment(getParentFragment());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		return inflater.inflate(R.layout.fragment_terms_and_conditions, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mTermsCheckBox = (CheckBox) view.findViewById(R.id.fragment_terms_and_conditions_check_terms);
		mLocationCheckBox = (CheckBox) view.findViewById(R.id.fragment_terms_and_conditions_check_location);

		mProceed = (Button) view.findViewById(R.id.fragment_terms_and_conditions_button_done);
		// Stays disabled until the user ticks both boxes.
		mProceed.setEnabled(false);
		mProceed.setOnClickListener(this);
		mTermsCheckBox.setOnClickListener(this);
		mLocationCheckBox.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.fragment_terms_and_conditions_button_done:
			mTermsAcceptedListenerCallback.onTermsAccepted();
			break;
		default:
			// Clicks on both checkboxes land here. For example, ticking terms alone leaves proceed
			// disabled; ticking location as well enables it; unticking either box disables it
			// again.
			mProceed.setEnabled(mTermsCheckBox.isChecked()
					&& mLocationCheckBox.isChecked());
			break;
		}
	}

	public void onAttachFragment(Fragment fragment) {
		// This makes sure that the parent fragment has implemented the callback
		// interface;
		// If not, it throws an exception
		try {
			mTermsAcceptedListenerCallback = (onTermsAcceptedListener) fragment;
		} catch (ClassCastException e) {
			throw new ClassCastException(
					fragment.toString()
					+ " must implement onTermsAcceptedListener");
		}
	}
}
