package jp.selvedex.avsoft.android.initnavi;

public final class R {
    /** Custom attributes */
    public static final class attr {
    }

    /** Drawable resources */
    public static final class drawable {
    	/** Icon image of this application. */
        public static final int ic_launcher = 2130837504;
        public static final int splash_screen = 2130837507;
        public static final int p0110_close_1nrm_3x = 2130837505;
        public static final int p0110_close_2prs_3x = 2130837506;
        public static final int subbrowser_close_button = 2130837508;
    }

    /** Layout resources */
    public static final class layout {
        public static final int launcher_activity = 2130903040;
        public static final int web_view_activity = 2130903041;
    }

    /** String resources */
    public static final class string {
        public static final int app_name = 2130968576;
        public static final int app_name_short = 2130968577;
        public static final int app_version_name = 2130968578;
        public static final int app_build_version = 2130968579;
        public static final int provider_authority = 2130968580;
        public static final int lang = 2130968581;
    }

    /** Style resources */
    public static final class style {
        public static final int AppBaseTheme = 2131034112;
        public static final int AppTheme = 2131034113;
    }

    public static final class id {
        public static final int progress_bar = 2131099648;
        public static final int webview = 2131099649;
        public static final int subbrowser = 2131099650;
        public static final int subbrowser_close = 2131099651;
        public static final int subbrowser_webview = 2131099652;
    }
}
