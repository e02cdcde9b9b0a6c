package com.android.app.psycho;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class drawable {
        public static final int background=0x7f020000;
        public static final int bloodsplatter=0x7f020001;
        public static final int icon=0x7f020002;
        public static final int knife=0x7f020003;
    }
    public static final class attr {
    }
    public static final class string {
        public static final int app_name=0x7f040000;
        public static final int menu_clear_blood=0x7f040001;
        public static final int menu_disable_blood=0x7f040002;
        public static final int menu_enable_blood=0x7f040003;
        public static final int menu_include_bass=0x7f04000f;
        public static final int menu_lefty_mode=0x7f040005;
        public static final int menu_loop_strings=0x7f04000e;
        public static final int menu_reset_music=0x7f040004;
        public static final int menu_righty_mode=0x7f040006;
        public static final int note_blood_disabled=0x7f040008;
        public static final int note_blood_enabled=0x7f040007;
        public static final int note_include_bass=0x7f040010;
        public static final int note_lefty=0x7f040009;
        public static final int note_loop_strings=0x7f040011;
        public static final int note_music_reset=0x7f04000b;
        public static final int note_righty=0x7f04000a;
        public static final int note_slash_away=0x7f04000c;
        public static final int note_slashing_disabled=0x7f04000d;
    }
    public static final class layout {
        public static final int main=0x7f030000;
        public static final int sensedialog=0x7f030001;
    }
    public static final class raw {
        public static final int psycho=0x7f050000;
    }
    public static final class id {
        public static final int accellX=0x7f060000;
        public static final int accellY=0x7f060001;
        public static final int accellZ=0x7f060002;
        public static final int buttonQuit=0x7f060003;
        public static final int sensitivity=0x7f060004;
        public static final int lowText=0x7f060005;
        public static final int highText=0x7f060006;
    }
}
