package com.dralemex.app;

/** Resource references for drawables, styles, mipmaps and raw sounds. */
public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_menu = 2131230813;
        public static int ic_tv = 2131230818;
        public static int ic_radio = 2131230815;
        public static int ic_quiz = 2131230814;
        public static int ic_game = 2131230812;
        public static int ic_settings = 2131230816;
        public static int game_snake_cover = 2131230805;
        public static int game_runner_cover = 2131230804;
        public static int game_blocks_cover = 2131230802;
        public static int game_race_cover = 2131230803;
        public static int game_balloons_cover = 2131230801;
        public static int ic_whatsapp = 2131230819;
        public static int ic_star = 2131230817;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 2131820544;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400;
    }

    public static final class raw {
        private raw() {}
        public static int game_move = 2131689476;
        public static int game_pop = 2131689478;
        public static int game_jump = 2131689475;
        public static int game_clear = 2131689472;
        public static int game_coin = 2131689473;
        public static int game_hit = 2131689474;
        public static int game_over = 2131689477;
    }
}
