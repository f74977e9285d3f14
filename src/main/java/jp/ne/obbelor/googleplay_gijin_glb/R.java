package jp.ne.obbelor.googleplay_gijin_glb;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_launcher = 2130968597;
        public static int ic_menu_zoomout = 2130968598;
        public static int icon_nw = 2130968599;

        private drawable() {
        }
    }

    public static final class id {
        public static int WebView01 = 2131034112;
        public static int inplayView = 2131034164;

        private id() {
        }
    }

    public static final class layout {
        public static int main = 2131165185;

        private layout() {
        }
    }

    public static final class raw {
        public static int bgm01 = 2131230720;
        public static int se01 = 2131230723;
        public static int se02 = 2131230724;

        private raw() {
        }
    }

    public static final class string {
        public static int CBappId = 2131296256;
        public static int CBappSignature = 2131296257;
        public static int app_name = 2131296258;
        public static int hello = 2131296277;
        public static int top_url = 2131296278;
        public static int iab_conf_url = 2131296279;
        public static int iab_create_url = 2131296280;
        public static int iab_delete_url = 2131296281;
        public static int gcm_sender_id = 2131296282;
        public static int gcm_reg_url = 2131296283;

        private string() {
        }
    }

    public static final class xml {
        public static int network_security_config = 2131492865;

        private xml() {
        }
    }
}
