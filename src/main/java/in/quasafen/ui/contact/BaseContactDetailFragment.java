/*
 * Builds the detail screen for one contact or group. onCreate reads the contact's ids, jid, name,
 * avatar, online status and state type from the fragment arguments. onViewCreated fills the header
 * and calls loadView, which appends rows to infoView according to that state type. Phone and email
 * rows come from the device phone book, while group participant rows come from a CursorLoader
 * started in onActivityCreated and rendered in onLoadFinished. Soulmate and MTF contacts also get
 * buttons or a checkbox that send a request through VolleyServiceSocket and, on a success
 * response, rewrite the contact's row in QuasafenContract.Contacts, matched by columnId.
 */
package in.quasafen.ui.contact;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.koushikdutta.async.future.FutureCallback;

import in.quasafen.R;
import in.quasafen.conversations.Config;
import in.quasafen.conversations.entities.Account;
import in.quasafen.conversations.entities.QuasafenContact;
import in.quasafen.filemanager.utils.FileUtils;
import com.koushikdutta.ion.Ion;
import in.quasafen.provider.QuasafenContract;
import in.quasafen.push.VolleyServiceSocket;
import in.quasafen.push.VolleyServiceSocketFactory;
import in.quasafen.task.LoadImageAsyncTask;
import in.quasafen.ui.widget.CircularImageView;
import in.quasafen.utils.CroutonUtils;
import in.quasafen.utils.LogUtils;
import in.quasafen.utils.PrefUtils;
import in.quasafen.utils.QuasafenUtils;
import in.quasafen.utils.UIUtils;
import in.quasafen.utils.Utils;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.File;

/**
 * Abstract base for contact detail screens. It serves as the loader callback for its own two
 * queries and as the callback of the landscape image task. It expects the view it is given in
 * onViewCreated to contain every id looked up there.
 */
public abstract class BaseContactDetailFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<Cursor>, LoadImageAsyncTask.LoadImageAsyncTaskCallback {
    private static final String TAG = LogUtils.makeLogTag(BaseContactDetailFragment.class);
    ImageView mContactLandscapeImage;
    TextView mContactDisplayName, mContactQuasafenName;
    CircularImageView mContactCircularImage;
    LinearLayout infoView;
    /**
     * Holds at most one image task at a time. runLoadImageTask replaces it, and onDestroyView
     * stops it and clears the reference.
     */
    LoadImageAsyncTask mLoadImageAsyncTask;

    int columnId;
    String contactDisplayName, contactJId, avatarName;
    /**
     * contactContactId is the _id of a phone book Phone data row, and loadFriendsView treats both
     * -1 and 0 as "no phone book entry". contactType selects which rows loadView builds.
     */
    int contactContactId, contactOnlineStatus, contactType;
    /**
     * isOwnRowShown becomes true once a group load containing the user's own row has been
     * rendered. isSoulmateMtfChat suppresses the fallback jid row in loadFriendsView.
     */
    boolean isOwnRowShown,isSoulmateMtfChat;


    /**
     * Column names for the Contacts loader, with the index of each column in PROJECTION. Every
     * index constant must equal its column's position, so reordering PROJECTION means renumbering
     * the constants.
     */
    private interface ContactQuery {
        String[] PROJECTION = {
                "_id",
                "display_name",
                "quasafen_name",
                "phone_contact_id",
                "raw_contact_id",
                "contact_source_type",
                "contact_state",
                "jid",
                "number",
                "avatar",
                "is_online"
        };
        /**
         * Loader id. It must differ from GroupQuery.TOKEN so that onCreateLoader and
         * onLoadFinished can tell the two queries apart.
         */
        int TOKEN = 90000001;
        int ID = 0;
        int DISPLAY_NAME = 1;
        int QUASAFEN_NAME = 2;
        int PHONE_CONTACT_ID = 3;
        int RAW_CONTACT_ID = 4;
        int CONTACT_SOURCE_TYPE = 5;
        int CONTACT_STATE = 6;
        int JID = 7;
        int NUMBER = 8;
        int AVATAR = 9;
        int IS_ONLINE = 10;
    }

    /**
     * Columns of the group participant query read by loadGroupView. The index constants follow
     * PROJECTION's order.
     */
    private interface GroupQuery {
        String[] PROJECTION = {
                "_id",
                "display_name_concat_quasafen_name",
                "is_admin",
                "participant_contact_id"
        };
        int TOKEN = 90000002;
        int ID = 0;
        int DISPLAY_NAME = 1;
        int IS_ADMIN = 2;
        int PARTICIPANT_CONTACT_ID = 3;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the argument is absent this becomes -1, which loadFriendsView reads as "no phone
        // book entry".
        contactContactId = getArguments().getInt("phone_contact_id",-1);
        // This is the contact's _id in QuasafenContract.Contacts and is used by every update and
        // loader query. Without the argument, the field's current value (0 on a new instance) is
        // kept.
        columnId = getArguments().getInt("contactId", columnId);
        // The jid is split on "@" in loadFriendsView and used as a phone number, so friend,
        // soulmate and MTF screens need it present.
        contactJId = getArguments().getString("contactJid");
        contactDisplayName = getArguments().getString("contactdisplayname");
        avatarName = getArguments().getString("intent_avatarname");
        // For these int arguments a missing key keeps the field's current value instead of a fixed
        // default.
        contactOnlineStatus = getArguments().getInt("contactonlinestatus", contactOnlineStatus);
        contactType = getArguments().getInt("contactType", contactType);
        isSoulmateMtfChat = getArguments().getBoolean("is_soulmate_mtf_chat",false);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Only groups start a loader. Every other type builds its rows synchronously in loadView
        // from onViewCreated, which runs before this callback, so infoView is already set when
        // group results arrive.
        if (contactType == QuasafenContract.ContactStateType.MY_CONTACTS_GROUP) {
            getLoaderManager().initLoader(GroupQuery.TOKEN, null, this);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mContactLandscapeImage = (ImageView) view.findViewById(R.id.session_photo);
        mContactDisplayName = (TextView) view.findViewById(R.id.fragment_contact_display_name);
        mContactCircularImage = (CircularImageView) view.findViewById(R.id.fragment_contact_circle_image);
        mContactQuasafenName = (TextView) view.findViewById(R.id.screen_name);

        infoView = (LinearLayout) view.findViewById(R.id.Info);
        // The small round avatar is built at size 48 from the name and avatar name. Its border
        // colour follows the online status passed in the arguments.
        mContactCircularImage.setImageBitmap(QuasafenContact.getProfileImage(contactDisplayName, avatarName, 48, getActivity()));
        mContactCircularImage.setBorderColor
                (getResources().getColor
                        (UIUtils.getOnlineStatusBorderColor
                                (contactOnlineStatus)));

        // The large header image is fetched only when an avatar name was given. Otherwise it shows
        // the gradient drawable.
        if(!TextUtils.isEmpty(avatarName)){
            loadContactLandscapeImage();
        }else{
            mContactLandscapeImage.setImageResource(R.drawable.gradient_blue);
        }


        mContactDisplayName.setText(contactDisplayName);
        // Shows the display name from its last "(" to the end; for example "Sam (work)" gives
        // "(work)".
        mContactQuasafenName.setText(contactDisplayName.substring(contactDisplayName.lastIndexOf("(")));
        // Must run after infoView is assigned above, because every row builder adds to it.
        loadView();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Flags any pending image task as not running and drops it, since the header view its
        // bitmap was meant for no longer exists.
        if(mLoadImageAsyncTask!=null){
            mLoadImageAsyncTask.setRunning(false);
            mLoadImageAsyncTask = null;
        }
    }

    /**
     * Any earlier task is stopped first, so only the request for the latest uri is kept. The
     * target size is the view's current width and height, and the decoded bitmap comes back
     * through loadImage.
     */
    private void runLoadImageTask(View view,Uri imageUri) {
        if(mLoadImageAsyncTask!=null){
            mLoadImageAsyncTask.setRunning(false);
            mLoadImageAsyncTask = null;
        }
        mLoadImageAsyncTask = new LoadImageAsyncTask(getActivity(),this,view.getWidth(),
                view.getHeight());
        mLoadImageAsyncTask.execute(imageUri);
    }

    public void loadView() {
        LogUtils.LOGD(TAG,"loadView" + contactType);
        // Soulmate and both MTF states build on the friend rows. A group passes a null cursor,
        // which adds nothing here, because its rows are rendered when the loader delivers. Any
        // other type gets no rows.
        switch (contactType) {
            case QuasafenContract.ContactStateType.MY_CONTACTS_SOULMATE: {
                loadSoulmateView();
            }
            break;
            case QuasafenContract.ContactStateType.MY_CONTACTS_MTF:
            case QuasafenContract.ContactStateType.MY_CONTACTS_MTF_NOTIFICATION_OFF: {
                loadMtfView();
            }
            break;
            case QuasafenContract.ContactStateType.MY_CONTACTS_FRIENDS: {
                loadFriendsView();
            }
            break;
            case QuasafenContract.ContactStateType.MY_CONTACTS_GROUP: {
                loadGroupView(null);
            }
            break;
            default: break;
        }
    }

    /**
     * The call order sets the child order in infoView: contact rows first, then the delete button.
     */
    private void loadSoulmateView() {
        loadFriendsView();
        returnDeleteSoulmateView();
    }

    /**
     * Used for MTF with notifications on or off. It appends the contact rows, then the
     * notification checkbox, then the delete button.
     */
    private void loadMtfView() {
        loadFriendsView();
        returnDualNotificationCheckBoxView();
        returnDeleteMTFView();
    }

    /**
     * A null or empty cursor leaves infoView untouched. Each row becomes one entry labelled
     * "Admin" when is_admin is 1 and "Member" otherwise, always with the message icon.
     */
    private void loadGroupView(Cursor cursor) {
        if(cursor!=null && cursor.getCount()>=1) {
            Utils.checkCursor(cursor,"groupview");
            // Rewinds to before the first row so the loop starts at row 0, whatever position the
            // cursor was left in.
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                // a participant id of -1 marks the current user
                if(cursor.getInt(GroupQuery.PARTICIPANT_CONTACT_ID) == -1){
                    LogUtils.LOGD(TAG, "contactContactIdTRUE");
                    isOwnRowShown = true;
                    // The user's own row is labelled with the account nickname instead of the
                    // participant's name. Setting isOwnRowShown here stops onLoadFinished from
                    // rendering later loads.
                    infoView.addView(returnContactDetailView("Myself(" + Account.getAccount(getActivity()).getAccountNickname(getActivity()) + ")",
                            cursor.getInt(GroupQuery.IS_ADMIN) == 1?"Admin":"Member", TYPE_QUASAFEN));
                }else {
                    // Other participants show their concatenated name after UIUtils removes the
                    // hash from it.
                    infoView.addView(returnContactDetailView(UIUtils.removeHashFromDisplayName(cursor.getString(GroupQuery.DISPLAY_NAME)),
                            cursor.getInt(GroupQuery.IS_ADMIN) == 1?"Admin":"Member", TYPE_QUASAFEN));
                }
            }
        }
    }

    private void loadFriendsView() {
        LogUtils.LOGD(TAG, "contactContactId" + contactContactId);
        // Queries the phone book only for a real Phone row id. Otherwise it falls back to a single
        // row built from the jid.
        if (contactContactId != -1 && contactContactId != 0) {
            // The local part of the jid, e.g. "12345@server" gives "12345". It is compared with
            // each phone number to choose the row's icon.
            String number = contactJId.split("@")[0];
            // The selection is on the Phone row's primary key _ID, so the cursor holds at most one
            // row.
            Cursor phoneCursor = getActivity().getContentResolver().query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    null,
                    ContactsContract.CommonDataKinds.Phone._ID + " = ?",
                    new String[]{String.valueOf(contactContactId)}, null);
            Utils.checkCursor(phoneCursor,"contact info");
            // The email rows belong to the phone book contact that this phone row is part of.
            long phoneBookContactId = -1;
            phoneCursor.moveToPosition(-1);
            while (phoneCursor.moveToNext()) {
                String phone = phoneCursor.getString(
                        phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                // A number containing the jid's local part gets the message icon, and any other
                // number the call icon. "+12345" contains "12345" and matches, while "123 45" does
                // not.
                infoView.addView(returnContactDetailView(phone, "phone",phone.contains(number) ? TYPE_QUASAFEN : TYPE_CALL));
                // Keeps the aggregate CONTACT_ID of the last phone row read. If no row came back
                // it stays -1, and the email query below then runs with -1.
                phoneBookContactId = phoneCursor.getLong(
                        phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
            }
            phoneCursor.close();

            // Loads every email address stored on the same phone book contact as the phone row.
            // Each one becomes an email row.
            Cursor emailCursor = getActivity().getContentResolver().query(
                    ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                    ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{String.valueOf(phoneBookContactId)}, null);
            Utils.checkCursor(emailCursor,"contact info email");
            emailCursor.moveToPosition(-1);
            while (emailCursor.moveToNext()) {
                String email = emailCursor.getString(
                        emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                infoView.addView(returnContactDetailView(email, "email", TYPE_EMAIL));
            }
            emailCursor.close();
        } else {
            LogUtils.LOGD(TAG, "contact not found id:" + contactJId);
            // Soulmate and MTF chat screens skip the fallback row, so for them no contact row is
            // shown when the phone book id is unknown.
            if(!isSoulmateMtfChat) {
                infoView.addView(returnContactDetailView(contactJId.split("@")[0], "phone", TYPE_QUASAFEN));
            }
        }
    }

    private void loadContactLandscapeImage() {
        // Downloads the image only when the profile image file for this avatar is not already on
        // disk. The bytes go to a temporary download file first.
        if (!FileUtils.returnProfileImageFile(avatarName).exists()) {
            final File imageStored = FileUtils.returnTempDownloadFile(getActivity());
            Ion.with(getActivity())
                    .load(Config.MediaDownload.returnProfileImageUrl(avatarName))
                    .write(imageStored)
                    .setCallback(new FutureCallback<File>() {
                        @Override
                        public void onCompleted(Exception e, File result)
                        {
                            // On a failed download the temporary file is deleted and the header
                            // keeps its current image.
                            if(e!=null){
                                imageStored.delete();
                            }else{
                                Log.d("result in:",result.toString());
                                // a download of 1 KB or less is treated as a missing image
                                if(imageStored.length()>1024) {
                                    // Moves the download into the high-quality profile image
                                    // location and decodes it from there into the header.
                                    FileUtils.moveHqProfileImageTo(imageStored,avatarName);
                                    runLoadImageTask(mContactLandscapeImage,Uri.parse(FileUtils.getHqProfileImagePath(avatarName)));
                                }else{
                                    LogUtils.LOGD(TAG, "404 file present");
                                    imageStored.delete();
                                    // A too-small download is discarded and the header shows the
                                    // generic account drawable instead.
                                    mContactLandscapeImage.setImageResource(R.drawable.account_circle);
                                }
                            }
                        }
                    });
        } else {
            LogUtils.LOGD(TAG, "file exist not downloading");
            // With the file already present, it decodes straight from the high-quality image path
            // without any network request.
            runLoadImageTask(mContactLandscapeImage,Uri.parse(FileUtils.getHqProfileImagePath(avatarName)));
        }
    }

    /**
     * Inflates one info row with no parent; the caller adds it to infoView. The first argument
     * becomes the main text and type the label below it, and resourceType picks the action icon
     * through getImageResourceType. The holder is used only while filling the row and is not kept.
     */
    public View returnContactDetailView(String number, String type, int resourceType) {
        LogUtils.LOGD(TAG, "adding view" + number + type + resourceType);
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_contact_detail_info, null);
        ContactViewHolder contactViewHolder = new ContactViewHolder();

        contactViewHolder.number = (TextView) view.findViewById(R.id.contact_detail_info_main_info);
        contactViewHolder.infoType = (TextView) view.findViewById(R.id.contact_detail_info_type);
        contactViewHolder.contactActionImage = (ImageView) view.findViewById(R.id.contact_detail_info_image);

        contactViewHolder.number.setText(number);
        contactViewHolder.infoType.setText(type);
        contactViewHolder.contactActionImage.setImageResource(getImageResourceType(resourceType));
        return view;
    }

    /**
     * Callers pass only TYPE_CALL, TYPE_EMAIL or TYPE_QUASAFEN.
     */
    private int getImageResourceType(int resourceType) {
        int imageResource;
        switch(resourceType){
            case TYPE_CALL:
                imageResource = R.drawable.phone;
                break;
            case TYPE_EMAIL:
                imageResource = R.drawable.mail;
                break;
            case TYPE_QUASAFEN:
                imageResource = R.drawable.message;
                break;
            default: imageResource = -1;
                break;
        }
        return imageResource;
    }

    private class ContactViewHolder{
        TextView number,infoType;
        ImageView contactActionImage;
    }

    /**
     * Icon selectors passed to returnContactDetailView: TYPE_CALL gives the phone icon,
     * TYPE_QUASAFEN the message icon and TYPE_EMAIL the mail icon.
     */
    private static final int TYPE_CALL = 1;
    private static final int TYPE_QUASAFEN = 2;
    private static final int TYPE_EMAIL = 3;

    /**
     * Inflating with attachToRoot true merges the layout into infoView and returns infoView
     * itself, so findViewById returns the first checkbox_show anywhere in it. The box starts
     * checked for MY_CONTACTS_MTF and unchecked for the notification-off state.
     */
    public void returnDualNotificationCheckBoxView() {
        View itemView = LayoutInflater.from(getActivity())
                .inflate(R.layout.merge_item_dual_notification_view, infoView, true);
        final CheckBox checkBox = (CheckBox)itemView.findViewById(R.id.checkbox_show);
        checkBox.setChecked(contactType == QuasafenContract.ContactStateType.MY_CONTACTS_MTF);
        checkBox.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // This is the checkbox state after the click. It is restored to its
                        // opposite if the server refuses or fails.
                        final boolean isChecked = ((CheckBox) v).isChecked();
                        // The request carries the new checkbox state. A success response stores
                        // MY_CONTACTS_MTF when the box is checked and
                        // MY_CONTACTS_MTF_NOTIFICATION_OFF when it is not, and clears the import
                        // hashcode.
                        final VolleyServiceSocket mVolleyServiceSocket =
                                VolleyServiceSocketFactory.create(getActivity(),
                                        new Response.Listener<Object>() {
                                            @Override
                                            public void onResponse(Object response) {

                                                String responseString = response.toString();
                                                LogUtils.LOGD(TAG,responseString);
                                                if(Utils.checkResponseString(responseString) == QuasafenUtils.INT_SUCCESS) {
                                                    // getActivity() is null once the fragment is
                                                    // detached. A response arriving after that changes
                                                    // nothing, not even the checkbox.
                                                    if (getActivity() != null) {
                                                        ContentValues contentValues = new ContentValues(2);
                                                        contentValues.put("contact_state",
                                                                isChecked ? QuasafenContract.ContactStateType.MY_CONTACTS_MTF : QuasafenContract.ContactStateType.MY_CONTACTS_MTF_NOTIFICATION_OFF);
                                                        contentValues.put("contact_external_import_hashcode", "");
                                                        getActivity().getContentResolver().update(QuasafenContract.Contacts.CONTENT_URI,
                                                                contentValues, "_id =? ",
                                                                new String[]{String.valueOf(columnId)});
                                                        // The same success message is shown whether
                                                        // notifications were turned on or off.
                                                        CroutonUtils.showCrouton(
                                                                getActivity(),
                                                                CroutonUtils.CROUTON_MTF_NOTIF_DISABLE_SUCCESS);
                                                    }
                                                }else {
                                                    if (getActivity() != null) {
                                                        CroutonUtils.showCrouton(
                                                                getActivity(),
                                                                CroutonUtils.CROUTON_MTF_NOTIF_DISABLE_ERROR);
                                                        checkBox.setChecked(!isChecked);
                                                    }
                                                }
                                            }
                                        }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        if (getActivity() != null) {
                                            CroutonUtils.showCrouton(
                                                    getActivity(),
                                                    CroutonUtils.CROUTON_MTF_NOTIF_DISABLE_ERROR);
                                            checkBox.setChecked(!isChecked);
                                        }
                                    }
                                });
                        // The request is configured first and then sent. Its response goes to the
                        // listeners created just above.
                        mVolleyServiceSocket.dualNotifyMTF(contactJId,isChecked);
                        mVolleyServiceSocket.processVolleyServiceRequest();
                    }
                });
    }

    /**
     * Adds a delete button to infoView via a merge layout. Because the returned view is infoView,
     * findViewById returns the first action button in it, and the soulmate screen adds only this
     * one.
     */
    public void returnDeleteSoulmateView() {
        View itemView = LayoutInflater.from(getActivity())
                .inflate(R.layout.merge_contact_action_button, infoView, true);
        Button deleteButton = (Button)itemView.findViewById(R.id.contact_detail_info_main_info_action);
        deleteButton.setText("DELETE SOULMATE");
        deleteButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final VolleyServiceSocket mVolleyServiceSocket =
                                VolleyServiceSocketFactory.create(getActivity(),
                                        new Response.Listener<Object>() {
                                            @Override
                                            public void onResponse(Object response) {
                                                String responseString = response.toString();
                                                LogUtils.LOGD(TAG,responseString);
                                                if(Utils.checkResponseString(responseString) == QuasafenUtils.INT_SUCCESS) {
                                                    if (getActivity() != null) {
                                                        ContentValues contentValues = new ContentValues(2);
                                                        ContentResolver contentResolver = getActivity().getContentResolver();
                                                        // On success the contact falls back to
                                                        // MY_CONTACTS_FRIENDS. Every Soulmate row and every
                                                        // soulmate MTF message is then deleted, because a
                                                        // null selection matches all rows, and the stored
                                                        // soulmate jid is removed.
                                                        contentValues.put("contact_state", QuasafenContract.ContactStateType.MY_CONTACTS_FRIENDS);
                                                        contentValues.put("contact_external_import_hashcode", "");
                                                        contentResolver.update(QuasafenContract.Contacts.CONTENT_URI,
                                                                contentValues, "_id =? ",
                                                                new String[]{String.valueOf(columnId)});
                                                        contentResolver.delete(QuasafenContract.Soulmate.CONTENT_URI,null,null);
                                                        contentResolver.delete(QuasafenContract.SoulmateMtfMessages.CONTENT_URI,null,null);
                                                        PrefUtils.removePrefUserSoulmateJabberId(getActivity());
                                                        CroutonUtils.showCrouton(getActivity(),
                                                                CroutonUtils.CROUTON_SOULMATE_DELETE_SUCCESS);
                                                        // Closes the screen, since it would otherwise keep
                                                        // showing soulmate actions for a contact that is now
                                                        // a friend.
                                                        getActivity().finish();
                                                    }
                                                }else {
                                                    // On a refused or failed request the local data
                                                    // stays unchanged and only an error message is
                                                    // shown.
                                                    if (getActivity() != null) {
                                                        CroutonUtils.showCrouton(
                                                                getActivity(),
                                                                CroutonUtils.CROUTON_SOULMATE_DELETE_ERROR);
                                                    }
                                                }
                                            }
                                        }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        if (getActivity() != null) {
                                            CroutonUtils.showCrouton(
                                                    getActivity(),
                                                    CroutonUtils.CROUTON_SOULMATE_DELETE_ERROR);
                                        }
                                    }
                                });
                        mVolleyServiceSocket.deleteSoulmate(contactJId);
                        mVolleyServiceSocket.processVolleyServiceRequest();
                    }
                });
    }

    /**
     * Like the soulmate delete, but a success response only moves the contact back to
     * MY_CONTACTS_FRIENDS and closes the screen. No other tables or preferences are touched.
     */
    public void returnDeleteMTFView() {
        View itemView = LayoutInflater.from(getActivity())
                .inflate(R.layout.merge_contact_action_button, infoView, true);
        Button deleteButton = (Button)itemView.findViewById(R.id.contact_detail_info_main_info_action);
        deleteButton.setText("DELETE MTF");
        deleteButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final VolleyServiceSocket mVolleyServiceSocket =
                                VolleyServiceSocketFactory.create(getActivity(),
                                        new Response.Listener<Object>() {
                                            @Override
                                            public void onResponse(Object response) {
                                                String responseString = response.toString();
                                                LogUtils.LOGD(TAG,responseString);
                                                if(Utils.checkResponseString(responseString) == QuasafenUtils.INT_SUCCESS) {
                                                    if (getActivity() != null) {
                                                        ContentValues contentValues = new ContentValues(2);
                                                        contentValues.put("contact_state", QuasafenContract.ContactStateType.MY_CONTACTS_FRIENDS);
                                                        contentValues.put("contact_external_import_hashcode", "");
                                                        getActivity().getContentResolver().update(QuasafenContract.Contacts.CONTENT_URI,
                                                                contentValues, "_id =? ",
                                                                new String[]{String.valueOf(columnId)});
                                                        CroutonUtils.showCrouton(getActivity(),
                                                                CroutonUtils.CROUTON_MTF_DELETE_SUCCESS);
                                                        getActivity().finish();
                                                    }
                                                }else {
                                                    if (getActivity() != null) {
                                                        CroutonUtils.showCrouton(
                                                                getActivity(),
                                                                CroutonUtils.CROUTON_MTF_DELETE_ERROR);
                                                    }
                                                }

                                            }
                                        }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        if (getActivity() != null) {
                                            CroutonUtils.showCrouton(
                                                    getActivity(),
                                                    CroutonUtils.CROUTON_MTF_DELETE_ERROR);
                                        }
                                    }
                                });
                        mVolleyServiceSocket.deleteMtf(contactJId);
                        mVolleyServiceSocket.processVolleyServiceRequest();
                    }
                });
    }

    /**
     * Called by LoadImageAsyncTask with the decoded header bitmap.
     */
    @Override
    public void loadImage(Bitmap bitmap) {
        mContactLandscapeImage.setImageBitmap(bitmap);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // An id that matches neither token returns null.
        CursorLoader cursorLoader = null;
        switch(id){
            case ContactQuery.TOKEN:{
                cursorLoader = new CursorLoader(
                        getActivity(), QuasafenContract.Contacts.CONTENT_URI, ContactQuery.PROJECTION,
                        "_id =? ",
                        new String[]{String.valueOf(columnId)}, null);
            }
            break;
            case GroupQuery.TOKEN:{
                // The group URI is built from columnId and needs no selection. The participants
                // come back in GroupQuery's column order.
                cursorLoader = new CursorLoader(
                        getActivity(), QuasafenContract.Groupchat.buildGroupContactIdContactUri(String.valueOf(columnId)),
                        GroupQuery.PROJECTION,
                        null, null, null);
            }
            break;
        }
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        // Only group results are rendered here. Any other loader's results are not used.
        switch(cursorLoader.getId()){
            case GroupQuery.TOKEN: {
                // Once a load that contained the user's own row has been rendered, later
                // deliveries of this loader are ignored. A load without that row is rendered
                // again on every delivery, in place of the rows of the one before.
                if(!isOwnRowShown) {
                    infoView.removeAllViews();
                    loadGroupView(cursor);
                }
            }
            break;
        }
    }

    /**
     * Nothing here keeps the cursor, so there is nothing to release, and the rows already added to
     * infoView stay on screen.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {

    }
}
