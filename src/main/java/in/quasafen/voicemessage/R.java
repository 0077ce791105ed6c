package in.quasafen.voicemessage;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class color {
        public static final int orangle_unconfirmed=0x7f090035;
        public static final int rad_not_join=0x7f090037;
        public static final int white=0x7f09004d;
    }
    public static final class drawable {
        public static final int conversation_recording_round=0x7f0200b4;
        public static final int ic_launcher=0x7f020445;
        public static final int record_green=0x7f0204ba;
        public static final int record_red=0x7f0204bb;
        public static final int record_white=0x7f0204bc;
    }
    public static final class id {
        public static final int conversation_recording=0x7f0b007e;
        public static final int conversation_recording_range=0x7f0b0080;
        public static final int conversation_recording_text=0x7f0b0081;
        public static final int conversation_recording_white=0x7f0b007f;
    }
    public static final class layout {
        public static final int conversation_recording_dialog=0x7f030023;
    }
    public static final class raw {
        public static final int play_end = 0x7f060000;
        public static final int record_end = 0x7f060001;
        public static final int record_start = 0x7f060002;
    }
    public static final class string {
        public static final int app_name=0x7f0e0025;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f0f0005;
        public static final int AppTheme=0x7f0f0006;
    }
}
