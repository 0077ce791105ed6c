package in.quasafen.ui.contact;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import in.quasafen.R;

/**
 * The contact's details inside the conversation screen; BaseContactDetailFragment fills the layout.
 */
public class ContactDetailFragment extends BaseContactDetailFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_contact_detail, container, false);
    }
}
