package com.privelix.tiantianqiangzhan;

public final class R {
    public static final class attr {
    }
    public static final class dimen {
        public static final int padding_large=0x7f030002;
        public static final int padding_medium=0x7f030001;
        public static final int padding_small=0x7f030000;
        public static final int webwiew_dialog_bottom_margin=0x7f030006;
        public static final int webwiew_dialog_left_margin=0x7f030003;
        public static final int webwiew_dialog_right_margin=0x7f030005;
        public static final int webwiew_dialog_top_margin=0x7f030004;
    }
    public static final class drawable {
        public static final int close_icon=0x7f020000;
        public static final int ic_launcher=0x7f020001;
        public static final int icon=0x7f020002;
        public static final int weibosdk_dialog_bg=0x7f020003;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
        public static final int keyback_dialog_cancel=0x7f040004;
        public static final int keyback_dialog_message=0x7f040002;
        public static final int keyback_dialog_ok=0x7f040003;
        public static final int keyback_dialog_title=0x7f040001;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f050000;
        /** Application theme.
     */
        public static final int AppTheme=0x7f050001;
    }
}
