package com.zalmero;

public final class R {

    public static final class color {
        public static int weather_blue_dark = 0x7f030017;
        public static int weather_blue_light = 0x7f030018;
        public static int weather_blue_medium = 0x7f030019;
        public static int weather_card_back = 0x7f03001a;
        public static int weather_card_border = 0x7f03001b;
        public static int weather_data_bar = 0x7f03001c;
        public static int weather_white = 0x7f03001d;
        public static int weather_yellow = 0x7f03001e;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f05001d;
        public static int ic_launcher_foreground = 0x7f05001e;

        private drawable() {}
    }

    public static final class raw {
        public static int achievement_unlock = 0x7f0b0000;
        public static int click_bionic = 0x7f0b0001;
        public static int lately_on_7ime = 0x7f0b0002;
        public static int morning_commute_forecast_1 = 0x7f0b0003;
        public static int morning_commute_forecast_2 = 0x7f0b0004;
        public static int neon_forecast_dev = 0x7f0b0005;
        public static int neon_forecast_purple = 0x7f0b0006;
        public static int overcast_overpass_pong = 0x7f0b0007;
        public static int overcast_overpass_snake = 0x7f0b0008;
        public static int panic = 0x7f0b0009;
        public static int rain_ambient_1 = 0x7f0b000a;
        public static int rain_ambient_2 = 0x7f0b000b;
        public static int smooth_conversations = 0x7f0b000c;
        public static int smooth_shadows = 0x7f0b000d;
        public static int smooth_winds = 0x7f0b000e;
        public static int snow_ambient = 0x7f0b000f;
        public static int ux_dosh_shif7in = 0x7f0b0010;
        public static int weathering_the_smooth = 0x7f0b0011;

        private raw() {}
    }

    public static final class string {
        public static int app_name = 0x7f0c0001;
        public static int congratulations = 0x7f0c0022;
        public static int current_conditions = 0x7f0c0024;
        public static int easy = 0x7f0c0048;
        public static int final_score = 0x7f0c004d;
        public static int game_over = 0x7f0c004e;
        public static int hard = 0x7f0c004f;
        public static int local_on_the_8s = 0x7f0c0052;
        public static int medium = 0x7f0c0054;
        public static int moves = 0x7f0c0055;
        public static int play = 0x7f0c0067;
        public static int play_again = 0x7f0c0068;
        public static int score = 0x7f0c0072;
        public static int time = 0x7f0c007b;

        private string() {}
    }

    public static final class font {
        public static int noto_color_emoji = 0x7f060000;

        private font() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f0f0000;
        public static int data_extraction_rules = 0x7f0f0001;

        private xml() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0a0000;
        public static int ic_launcher_foreground = 0x7f0a0001;
        public static int ic_launcher_round = 0x7f0a0002;

        private mipmap() {}
    }

    public static final class style {
        public static int Theme_ZalmeRo = 0x7f0d0009;

        private style() {}
    }

    private R() {}
}
