/*
 * Shows the welcome choice between registering as female, registering as male, or logging in, and
 * passes the tapped choice to the parent fragment. On attach, the parent fragment is cast to the
 * listener interface and stored. After the layout is inflated, the three options get this fragment
 * as their click listener, and each click calls the matching listener method. The parent must
 * implement the interface, since every handled click goes through the stored reference.
 */
package in.quasafen.ui.welcome;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import in.quasafen.R;
import in.quasafen.utils.LogUtils;
import in.quasafen.utils.UserProfileUtils;

/**
 * This class creates Register Login Fragment
 * which handles the whether to select register or login process
 */
public class RegisterLoginFragment extends Fragment implements View.OnClickListener{

    /**
     * Log tag made from the class name, used by the click logging below.
     */
    private static final String TAG = RegisterLoginFragment.class.getSimpleName();

    //Callbacks for register and login selection
    public interface onRegisterLoginActionListener{

        /**
         * Receives the gender constant from UserProfileUtils for the tapped option, so the parent
         * can start registration with it.
         */
        public void onRegisterGenderSelected(int option);
        public void onLoginProceedSelected();

    }

    //Reference to callbacks
    onRegisterLoginActionListener mRegisterLoginActionCallback;

    /**
     * Runs before the view exists, so the listener is stored before any click can arrive; it
     * relies on this fragment being a child of the listening fragment.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        //assigns references using onAttachFragment method
        onAttachFragment(getParentFragment());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //Do nothing. Simply inflate the layout.
        return inflater.inflate(R.layout.fragment_register_login, container, false);
    }

    /**
     * The three option layouts send their clicks to onClick, so these ids must match the cases in
     * its switch.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        //assigns click listeners
        view.findViewById(R.id.fragment_register_login_linear_layout_gender_female).setOnClickListener(this);
        view.findViewById(R.id.fragment_register_login_linear_layout_gender_male).setOnClickListener(this);
        view.findViewById(R.id.fragment_register_login_linear_layout_login).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {

        //Which option selected for register/login.

        LogUtils.LOGD(TAG, "onclick" + view.getId());

        // Clicks on a view whose id has no case here fall through and do nothing.
        switch (view.getId()) {

            case R.id.fragment_register_login_linear_layout_gender_female:

                LogUtils.LOGD(TAG, "fragment_register_login_linear_layout_gender_female");
                //2 = female
                mRegisterLoginActionCallback.onRegisterGenderSelected(UserProfileUtils.GENDER_FEMALE);
                break;

            case R.id.fragment_register_login_linear_layout_gender_male:
                LogUtils.LOGD(TAG, "fragment_register_login_linear_layout_gender_female");
                //1 = male
                mRegisterLoginActionCallback.onRegisterGenderSelected(UserProfileUtils.GENDER_MALE);
                break;

            case R.id.fragment_register_login_linear_layout_login:
                LogUtils.LOGD(TAG, "fragment_register_login_linear_layout_gender_female");
                mRegisterLoginActionCallback.onLoginProceedSelected();
                break;

        }

    }

    public void onAttachFragment(Fragment fragment) {
        try {
            //using interface reference assigned the call backs
            mRegisterLoginActionCallback = (onRegisterLoginActionListener) fragment;
        } catch (ClassCastException e) {
            // Rethrown with a message naming the parent, so a parent without the listener fails
            // when this fragment attaches instead of on the first click.
            throw new ClassCastException(fragment.toString()
                    + " must implement onRegisterLoginActionListener");
        }

    }
}
