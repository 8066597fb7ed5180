package com.melvanix.android;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int guard_bg_bottom = 2131099703;
        public static int guard_bg_top = 2131099704;
        public static int guard_green = 2131099705;
        public static int guard_ink = 2131099706;
        public static int guard_ink_soft = 2131099707;
        public static int guard_orange = 2131099708;
        public static int guard_panel = 2131099709;
        public static int guard_pilot = 2131099710;
        public static int guard_red = 2131099711;
    }

    public static final class drawable {
        private drawable() {}

        public static int badge_active = 2131230799;
        public static int badge_alert = 2131230800;
        public static int badge_idle = 2131230801;
        public static int badge_zone = 2131230802;
        public static int bg_guard_gradient = 2131230803;
        public static int card_surface = 2131230812;
        public static int field_surface = 2131230813;
        public static int logo_shell = 2131230820;
        public static int logo_sky_patrol = 2131230821;
    }

    public static final class id {
        private id() {}

        public static int imgBrandLogo = 2131296353;
        public static int mapWebView = 2131296360;
        public static int txtLiveUpdated = 2131296433;
        public static int txtMapMeta = 2131296434;
        public static int txtMonitorStatus = 2131296435;
        public static int txtServiceBadge = 2131296436;
        public static int txtZoneBadge = 2131296437;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131492892;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131623964;
    }

    public static final class style {
        private style() {}

        public static int Theme_SkyPatrol = 2131689743;
    }

    public static final class xml {
        private xml() {}

        public static int automotive_app_desc = 2131820544;
        public static int network_security_config = 2131820545;
    }
}
