package com.dorvafen.game;

public final class R {
    private R() {
    }

    public static final class array {
        public static int demon_titles = 0x7f010000;
        public static int whispers = 0x7f010001;

        private array() {
        }
    }

    public static final class drawable {
        public static int ic_666_background = 0x7f050001;
        public static int ic_666_mark = 0x7f050002;
        public static int ic_stat_666 = 0x7f050009;

        private drawable() {
        }
    }

    public static final class font {
        public static int metal_mania = 0x7f060000;
        public static int pirata_one = 0x7f060001;

        private font() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0a0000;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int zumbido = 0x7f0b0000;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0c0001;
        public static int back = 0x7f0c0003;
        public static int enable_bluetooth = 0x7f0c0010;
        public static int free = 0x7f0c0011;
        public static int free_hint = 0x7f0c0012;
        public static int grant_permissions = 0x7f0c0013;
        public static int haunt_channel = 0x7f0c0014;
        public static int haunt_channel_desc = 0x7f0c0015;
        public static int haunt_possessed_title = 0x7f0c0016;
        public static int haunt_text = 0x7f0c0017;
        public static int haunt_title = 0x7f0c0018;
        public static int how_to_play = 0x7f0c0019;
        public static int intro_1 = 0x7f0c001c;
        public static int intro_1_title = 0x7f0c001d;
        public static int intro_2 = 0x7f0c001e;
        public static int intro_2_title = 0x7f0c001f;
        public static int intro_3 = 0x7f0c0020;
        public static int intro_3_title = 0x7f0c0021;
        public static int intro_4 = 0x7f0c0022;
        public static int intro_4_title = 0x7f0c0023;
        public static int intro_enter = 0x7f0c0024;
        public static int intro_next = 0x7f0c0025;
        public static int leave = 0x7f0c0026;
        public static int leave_hint = 0x7f0c0027;
        public static int left = 0x7f0c0028;
        public static int location_off = 0x7f0c0029;
        public static int nearby = 0x7f0c0064;
        public static int nearby_none = 0x7f0c0065;
        public static int no_whispers = 0x7f0c0066;
        public static int possessed = 0x7f0c0068;
        public static int possessed_since = 0x7f0c0069;
        public static int setting_heartbeat = 0x7f0c006d;
        public static int setting_heartbeat_desc = 0x7f0c006e;
        public static int setting_torch = 0x7f0c006f;
        public static int setting_torch_desc = 0x7f0c0070;
        public static int setting_wallpaper = 0x7f0c0071;
        public static int setting_wallpaper_desc = 0x7f0c0072;
        public static int setting_wallpaper_own = 0x7f0c0073;
        public static int setting_whispers = 0x7f0c0074;
        public static int setting_whispers_desc = 0x7f0c0075;
        public static int settings = 0x7f0c0076;
        public static int settings_intro = 0x7f0c0077;
        public static int settings_quiet = 0x7f0c0078;
        public static int summon_debug = 0x7f0c007e;
        public static int trace = 0x7f0c0084;
        public static int unsupported = 0x7f0c0085;
        public static int whisper_channel = 0x7f0c0086;
        public static int whisper_channel_desc = 0x7f0c0087;
        public static int whispers_title = 0x7f0c0088;

        private string() {
        }
    }
}
