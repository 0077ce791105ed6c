/*
 * Hosts a four-tab ViewPager (Recent, Friends, MTF, Soulmate) with a tab strip, plus a floating
 * button shown only when the user has a soulmate. The soulmate flag arrives as a fragment argument
 * and can change later through onSoulmatePreferenceChanged, which ChatsActivity can call once this
 * fragment registers itself in onAttach. Both paths rebuild the button in initFab. With a
 * soulmate, a cursor loader reads the soulmate's contact row to set the button's image. The button
 * jumps to the Soulmate tab, and scrolling toward that tab fades it out. Activity results are
 * forwarded to the tab fragments.
 */
package in.quasafen.ui.chat;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.nineoldandroids.view.ViewHelper;

import in.quasafen.R;
import in.quasafen.conversations.entities.QuasafenContact;
import in.quasafen.internal.libraries.Fab;
import com.astuetz.PagerSlidingTabStrip;
import in.quasafen.provider.QuasafenContract;
import in.quasafen.utils.LogUtils;
import in.quasafen.utils.Utils;

import java.util.List;

import static in.quasafen.utils.LogUtils.LOGD;

public class ChatsContentFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<Cursor>, ChatsActivity.ChatsContentFragmentCallback {


    /**
     * Argument key for the soulmate flag; the arguments bundle keeps the flag when the fragment is
     * recreated.
     */
    private static final String PARAM_HAS_SOULMATE = "has_soulmate";
    private static final String TAG = LogUtils.makeLogTag(ChatsContentFragment.class);
    Fab mFab;
    private ViewPager pager;
    private MyPagerAdapter adapter;
    private PagerSlidingTabStrip tabs;
    private FrameLayout mFabHolder;
    private boolean hasSoulmate;

    public static ChatsContentFragment newInstance(boolean hasSoulmate) {
        ChatsContentFragment fragment = new ChatsContentFragment();
        Bundle args = new Bundle();
        args.putBoolean(PARAM_HAS_SOULMATE, hasSoulmate);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults to false when the argument is absent, so a fragment built without newInstance
        // shows no button.
        hasSoulmate = getArguments().getBoolean(PARAM_HAS_SOULMATE, false);
    }

    @Override
    public void onAttach(Activity activity) {
        // The host must be a ChatsActivity or the cast below throws; registering here lets the
        // activity push soulmate updates into this fragment.
        super.onAttach(activity);
        ((ChatsActivity) activity).mChatsContentFragmentCallback = this;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The loader starts only if a soulmate exists at this point; TOKEN identifies it in the
        // LoaderManager.
        if (hasSoulmate)
            getLoaderManager().initLoader(ChatsContentFragmentQuery.TOKEN, null, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        View rootView = inflater.inflate(R.layout.fragment_chats_content, null);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        tabs = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);
        pager = (ViewPager) view.findViewById(R.id.pager);
        adapter = new MyPagerAdapter(getChildFragmentManager());

        pager.setAdapter(adapter);

        // Converts 4 dp to pixels for the current density, e.g. 8 px on a screen with density 2.0.
        final int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources()
                .getDisplayMetrics());
        pager.setPageMargin(pageMargin);

        tabs.setViewPager(pager);

        // initFab reads pager.getCurrentItem(), so it must run after the pager and its adapter are
        // set up above.
        initFab();

    }

    private void initFab() {
        View rootView = getView();
        if (rootView != null) {
            if (hasSoulmate) {
                mFab = (Fab) rootView.findViewById(R.id.fabbutton);
                mFabHolder = (FrameLayout) rootView.findViewById(R.id.fragment_chats_content_framelayout_fab);
                // The else branch hides both views; they show again here, the holder except on the
                // Soulmate tab.
                mFab.setVisibility(View.VISIBLE);
                // Index 3 is the Soulmate tab, matching the order of MyPagerAdapter.TITLES; every
                // 3 below refers to that tab.
                mFabHolder.setVisibility(pager.getCurrentItem() == 3 ? View.GONE : View.VISIBLE);

                mFab.setFabColor(Color.WHITE);
                // account_circle stays the image until onLoadFinished supplies the soulmate's
                // avatar.
                mFab.setFabDrawable(getResources().getDrawable(R.drawable.account_circle));
                mFab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pager.setCurrentItem(3);

                    }
                });


                // Registered through the tab strip, which passes the pager's page events on to
                // this listener.
                tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                        // While scrolling, position is the left page, so position 2 with an offset
                        // means moving between MTF and Soulmate. The button fades as the offset
                        // grows: offset 0.5 gives alpha 0.5 with the holder shown, and offset
                        // 0.995 gives 0.005, at or below 0.01, so the holder is hidden.
                        if (position == 2) {
                            float percent = 1 - positionOffset;
                            ViewHelper.setAlpha(mFab, percent);
                            if (percent > .01 && percent <= 1.5)
                                mFabHolder.setVisibility(View.VISIBLE);
                            else if (percent <= .01)
                                mFabHolder.setVisibility(View.GONE);

                        }
                        else if (position == 3) {
                            // On the Soulmate page itself the button is transparent and its holder
                            // gone.
                            ViewHelper.setAlpha(mFab, 0);
                            mFabHolder.setVisibility(View.GONE);
                        }
                        else {
                            // Any other page restores full opacity, undoing a partial fade left by
                            // a scroll that turned back.
                            ViewHelper.setAlpha(mFab, 1);
                            mFabHolder.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onPageSelected(int position) {
                        if (position == 3) mFabHolder.setVisibility(View.GONE);

                        // Selecting the Soulmate tab opens a dialog through the activity's
                        // delegate; the null check skips this when the fragment is not attached.
                        if (getActivity() != null && position == 3) {
                            LOGD(TAG, "chats tab position:" + position);
                            ((ChatsActivity) getActivity()).mDelegate.showDialog();
                        }
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }
                });
            }
            else {
                // mFab is non-null only if the button was set up before. Its listeners are removed
                // and the references dropped, so onSoulmateCursorUpdate no longer changes the
                // button.
                if (mFab != null) {
                    mFab.setOnClickListener(null);
                    tabs.setOnPageChangeListener(null);
                    mFab = null;
                    mFabHolder = null;
                }

                // The views are looked up by id because the fields may never have been set.
                rootView.findViewById(R.id.fabbutton).setVisibility(View.GONE);
                rootView.findViewById(R.id.fragment_chats_content_framelayout_fab).setVisibility(View.GONE);
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader;
        // Queries the contact row for the soulmate's Jabber id taken from ChatsActivity, with the
        // two-column projection and no selection or sort order.
        loader = new CursorLoader(getActivity(),
                QuasafenContract.Contacts.buildJIdUri(((ChatsActivity) getActivity()).getmSoulmateJabberId()),
                ChatsContentFragmentQuery.PROJECTION, null, null, null);
        return loader;

    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        Utils.checkCursor(data, "chats content fragment");

        // With no row, the button keeps its current image.
        if (data == null || data.getCount() < 1)
            return;

        // Only the first row is read; the column indexes come from ChatsContentFragmentQuery.
        data.moveToFirst();
        String display_name = data.getString(ChatsContentFragmentQuery.DISPLAY_NAME);

        String avatar = data.getString(ChatsContentFragmentQuery.AVATAR);

        onSoulmateCursorUpdate(display_name, avatar);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }


    @Override
    public void onSoulmateCursorUpdate(String SoulmateName, String avatarName) {
        // Skipped when the fragment is not attached or the button was removed; otherwise the
        // profile image built from the name and avatar becomes the button's drawable.
        if (getActivity() != null && mFab != null && getResources() != null)
            mFab.setFabDrawable(new BitmapDrawable(getResources(), QuasafenContact.getProfileImage(SoulmateName, avatarName, 128, getActivity())));
    }

    @Override
    public void onSoulmatePreferenceChanged(boolean hasSoulmate) {
        // Any exception thrown while rebuilding the button is caught and ignored.
        try {
            this.hasSoulmate = hasSoulmate;
            initFab();
        } catch (Exception e) {
            //do nothing
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LOGD(TAG, "onActivityResult1");
        List<Fragment> fragmentList = getChildFragmentManager().getFragments();

        // getFragments can return null before any child fragment is added, and entries in the list
        // can be null, hence both checks.
        if (fragmentList == null) return;

        // Every tab fragment gets the result, so a tab that started an activity for a result
        // receives it.
        for (Fragment f : fragmentList) {
            if (f != null) {
                f.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * The column order in PROJECTION fixes the index constants: avatar is 0 and the display name
     * is 1.
     */
    private interface ChatsContentFragmentQuery {
        String[] PROJECTION = {
                "avatar",
                "display_name_concat_quasafen_name",
        };

        int TOKEN = 1000001;
        int AVATAR = 0;
        int DISPLAY_NAME = 1;
    }

    public class MyPagerAdapter extends FragmentPagerAdapter {
        /**
         * Titles and getItem share one order; index 3 must stay Soulmate for the button logic
         * above.
         */
        private final String[] TITLES = {"Recent",
                "Friends",
                "MTF", "Soulmate"
        };

        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return TITLES[position];
        }

        @Override
        public int getCount() {
            return TITLES.length;
        }

        @Override
        public Fragment getItem(int position) {

            // Each position maps to its own tab fragment type, in the same order as TITLES.
            return (position == 0) ? new RecentFragment() :
                    (position == 1) ? new FriendsFragment() :
                            (position == 2) ? new MtfFragment() : (position == 3) ? new SoulmateFragment() :
                                    null;
        }
    }
}
