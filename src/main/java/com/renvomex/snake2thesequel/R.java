package com.renvomex.snake2thesequel;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static final int black = 2131034145;
        public static final int white = 2131034888;
    }

    public static final class drawable {
        private drawable() {}

        public static final int ic_launcher_background = 2131165331;
        public static final int ic_launcher_foreground = 2131165332;
    }

    public static final class mipmap {
        private mipmap() {}

        public static final int ic_launcher = 2131558400;
        public static final int ic_launcher_round = 2131558401;
    }

    public static final class string {
        private string() {}

        public static final int about = 2131689499;
        public static final int app_name = 2131689501;
        public static final int credits = 2131689522;
        public static final int final_score = 2131689531;
        public static final int game_controls = 2131689532;
        public static final int game_over = 2131689533;
        public static final int loading = 2131689539;
        public static final int privacy_policy = 2131689704;
        public static final int restart_game = 2131689707;
        public static final int score = 2131689708;
        public static final int settings = 2131689714;
        public static final int start_game = 2131689717;
        public static final int support = 2131689722;
        public static final int visit_website = 2131689728;
    }

    public static final class style {
        private style() {}

        public static final int Theme_Snake2TheSequel_Splash = 2131755648;
    }

    public static final class xml {
        private xml() {}

        public static final int backup_rules = 2131886080;
        public static final int data_extraction_rules = 2131886081;
    }
}
