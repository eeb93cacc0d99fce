package com.syverel.loner;

public final class R {
    public static final class style {
        public static final int BaseUnityTheme=0x7f060000;
        public static final int UnityThemeSelector=0x7f060001;
        public static final int UnityThemeSelector_Translucent=0x7f060002;
        public static final int tipDialog=0x7f060003;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
        public static final int game_view_content_description=0x7f050001;
    }
    public static final class mipmap {
        public static final int app_icon=0x7f040000;
        public static final int app_icon_round=0x7f040001;
    }
    public static final class layout {
        public static final int dialog_limit_tip=0x7f030000;
        public static final int dialog_real_name=0x7f030001;
        public static final int pop_count_time_tip=0x7f030002;
    }
    public static final class id {
        public static final int bt_guest_tip_enter=0x7f020000;
        public static final int bt_guest_tip_quit=0x7f020001;
        public static final int bt_guest_tip_real=0x7f020002;
        public static final int bt_submit=0x7f020003;
        public static final int et_identify=0x7f020004;
        public static final int et_name=0x7f020005;
        public static final int et_phone=0x7f020006;
        public static final int ib_pop_count_close=0x7f020007;
        public static final int iv_auth_back=0x7f020008;
        public static final int iv_auth_close=0x7f020009;
        public static final int ll_auth_tip=0x7f02000a;
        public static final int ll_guest_tip_switch=0x7f02000b;
        public static final int ll_real_container=0x7f02000c;
        public static final int ll_tip_container=0x7f02000d;
        public static final int tv_guest_tip_content=0x7f02000e;
        public static final int tv_guest_tip_title=0x7f02000f;
        public static final int tv_pop_count_content=0x7f020010;
        public static final int tv_real_tip=0x7f020011;
        public static final int tv_real_title=0x7f020012;
        public static final int tv_switch=0x7f020013;
    }
    public static final class drawable {
        public static final int auth_tip_button=0x7f010000;
        public static final int back=0x7f010001;
        public static final int bottom_line=0x7f010002;
        public static final int close=0x7f010003;
        public static final int dialog_bg_round=0x7f010004;
        public static final int icon=0x7f010005;
    }
}
