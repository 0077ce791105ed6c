/*
 * Inflates the about layout and fills its version line with the installed package's versionName.
 */
package in.quasafen.ui.extras;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import in.quasafen.R;

/**
 * About screen: the app's name and its installed version.
 */
public class AboutUsFragment extends Fragment {

	/**
	 * Takes no arguments; it is the same as the plain constructor.
	 */
	public static AboutUsFragment newInstance() {
		return new AboutUsFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_about_us, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		String versionName;
		try {
			// Read when the view is created, so it always reflects the package actually installed.
			versionName = getActivity().getPackageManager()
					.getPackageInfo(getActivity().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// If the package lookup fails, the version text is formatted with an empty string
			// rather than crashing.
			versionName = "";
		}
		((TextView) view.findViewById(R.id.fragment_about_us_version))
				.setText(getString(R.string.app_about_us_version, versionName));
	}
}
