/*
 * Holds preset crouton settings, each pairing a string resource id with a blue style and a display
 * configuration, and shows them on an activity. Both showCrouton overloads place the crouton in
 * the activity's default spot for WelcomeActivity and inside the view group
 * R.id.alternate_crouton_view_group otherwise. They then clear croutons already queued for that
 * activity, make a tap hide the new one, and show it. One overload takes the text as a string; the
 * other takes it from the preset's resource id and returns null if anything throws.
 */
package in.quasafen.utils;

import android.app.Activity;
import android.view.View;

import in.quasafen.R;
import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;
import in.quasafen.ui.welcome.WelcomeActivity;

public class CroutonUtils {

    private static final String TEXT_GOOGLE_PLAY = "This app needs Google Play Services.\n " +
            "Touch to install Google Play Services.";

    /**
     * Shows for 3000 ms, the same duration as CONFIGURATION_LONG.
     */
    public static final Configuration CONFIGURATION_INFINITE = new Configuration.Builder().setDuration(3000).build();

    public static final Configuration CONFIGURATION_LONG = new Configuration.Builder().setDuration(3000).build();


    /**
     * setBackgroundColor receives a color resource id here.
     */
    public static final Style STYLE_BLUE_CROUTON =  new Style.Builder()
            .setBackgroundColor(R.color.blue_dark)
            .build();

    public static final ShowCroutonParams CROUTON_GOOGLE_PLAY = new ShowCroutonParams
            (R.string.crouton_play_store,STYLE_BLUE_CROUTON, CONFIGURATION_INFINITE);

    public static final ShowCroutonParams CROUTON_NO_INTERNET = new ShowCroutonParams
            (R.string.crouton_no_internet,STYLE_BLUE_CROUTON, CONFIGURATION_INFINITE);

    public static final ShowCroutonParams CROUTON_INITIALIZING = new ShowCroutonParams
            (R.string.initializing,STYLE_BLUE_CROUTON, CONFIGURATION_INFINITE);

    public static final ShowCroutonParams CROUTON_RESEND_ERROR = new ShowCroutonParams(R.string.crouton_resend_error,STYLE_BLUE_CROUTON,CONFIGURATION_INFINITE);

    public static final ShowCroutonParams CROUTON_CUSTOM_CODE = new ShowCroutonParams(R.string.crouton_custom_code,STYLE_BLUE_CROUTON,CONFIGURATION_LONG);

    public static final ShowCroutonParams CROUTON_CUSTOM_CODE_RESEND = new ShowCroutonParams(R.string.crouton_custom_code_resend,STYLE_BLUE_CROUTON,CONFIGURATION_LONG);
    public static final ShowCroutonParams CROUTON_LOAD_IMAGE_ERROR = new ShowCroutonParams(R.string.load_image_error,STYLE_BLUE_CROUTON,CONFIGURATION_LONG);
    public static final ShowCroutonParams CROUTON_MTF_ADD_ERROR = new ShowCroutonParams(0,STYLE_BLUE_CROUTON,CONFIGURATION_INFINITE);
    public static final ShowCroutonParams CROUTON_MTF_ADD_DONE = new ShowCroutonParams(0,STYLE_BLUE_CROUTON,CONFIGURATION_INFINITE);
    public static final ShowCroutonParams CROUTON_SOULMATE_ADD_ERROR = new ShowCroutonParams(0,STYLE_BLUE_CROUTON,CONFIGURATION_INFINITE);
    public static final ShowCroutonParams CROUTON_SOULMATE_ADD_DONE = new ShowCroutonParams(0,STYLE_BLUE_CROUTON,CONFIGURATION_INFINITE);
    public static final ShowCroutonParams CROUTON_LOGIN_ERROR = new ShowCroutonParams(R.string.load_image_error,STYLE_BLUE_CROUTON,CONFIGURATION_LONG);
    public static final ShowCroutonParams CROUTON_MTF_NOTIF_DISABLE_SUCCESS = new ShowCroutonParams(R.string.mtf_notif_disable_success,STYLE_BLUE_CROUTON,CONFIGURATION_LONG);
    public static final ShowCroutonParams CROUTON_MTF_DELETE_SUCCESS = new ShowCroutonParams(R.string.mtf_delete_success,STYLE_BLUE_CROUTON,CONFIGURATION_LONG);
    public static final ShowCroutonParams CROUTON_SOULMATE_DELETE_SUCCESS = new ShowCroutonParams(R.string.soulmate_delete_success,STYLE_BLUE_CROUTON,CONFIGURATION_LONG);
    public static final ShowCroutonParams CROUTON_MTF_DELETE_ERROR = new ShowCroutonParams(R.string.mtf_delete_fail,STYLE_BLUE_CROUTON,CONFIGURATION_LONG);
    public static final ShowCroutonParams CROUTON_SOULMATE_DELETE_ERROR = new ShowCroutonParams(R.string.soulmate_delete_fail,STYLE_BLUE_CROUTON,CONFIGURATION_LONG);
    public static final ShowCroutonParams CROUTON_MTF_NOTIF_DISABLE_ERROR = new ShowCroutonParams(R.string.mtf_notif_disable_fail,STYLE_BLUE_CROUTON,CONFIGURATION_LONG);

    /**
     * Plain holder passed to showCrouton. Its fields are public and mutable, so changing a shared
     * preset affects every later use of it.
     */
    public static class ShowCroutonParams{

        public int croutonTextResourceId;
        public Style croutonStyle;
        public Configuration configuration;

        public ShowCroutonParams(int croutonTextResourceId, Style croutonStyle, Configuration configuration) {
            this.croutonTextResourceId = croutonTextResourceId;
            this.croutonStyle = croutonStyle;
            this.configuration = configuration;
        }
    }
    /**
     * Ignores croutonTextResourceId; the text comes from croutonText instead.
     */
    public static Crouton showCrouton(final Activity activity,String croutonText,ShowCroutonParams showCroutonParams){
        Crouton crouton;
        if(activity instanceof WelcomeActivity){
            crouton = Crouton.makeText(activity, croutonText, showCroutonParams.croutonStyle);
        }else{
            crouton = Crouton.makeText(activity, croutonText, showCroutonParams.croutonStyle, R.id.alternate_crouton_view_group);
        }

        crouton.setConfiguration(showCroutonParams.configuration);
        // Removes this activity's pending croutons so the new one is not queued behind them.
        Crouton.clearCroutonsForActivity(activity);
        crouton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping dismisses the crouton before its configured duration ends.
                crouton.hide();
            }
        });

        crouton.show();
        return crouton;
    }
    /**
     * Unlike the string overload, this one catches any exception, prints it and returns null, so
     * callers must check the result.
     */
    public static Crouton showCrouton(final Activity activity,ShowCroutonParams showCroutonParams){
        try{
            Crouton crouton;
            if(activity instanceof WelcomeActivity){
                crouton = Crouton.makeText(activity, showCroutonParams.croutonTextResourceId, showCroutonParams.croutonStyle);
            }else{
                crouton = Crouton.makeText(activity, showCroutonParams.croutonTextResourceId, showCroutonParams.croutonStyle,
                        R.id.alternate_crouton_view_group);
            }
            crouton.setConfiguration(showCroutonParams.configuration);
            crouton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    crouton.hide();
                }
            });
            Crouton.clearCroutonsForActivity(activity);
            crouton.show();
            return crouton;
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

}
