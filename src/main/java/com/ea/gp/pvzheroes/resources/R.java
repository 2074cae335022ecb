package com.ea.gp.pvzheroes.resources;

public final class R {
    public static final class drawable {
        public static final int notification_icon = 0x7f0200a8;
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f030000;
        public static final int ic_launcher_background = 0x7f030001;
        public static final int ic_launcher_foreground = 0x7f030002;
        public static final int ic_launcher_round = 0x7f030003;
    }

    public static final class integer {
        public static final int google_play_services_version = 0x7f0d0003;
    }
}
