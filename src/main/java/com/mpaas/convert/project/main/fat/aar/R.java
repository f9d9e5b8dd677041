package com.mpaas.convert.project.main.fat.aar;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static final int big_progress_bar = 2131165287;
        public static final int h5_title_bar_progress_bg = 2131165459;
        public static final int h5_title_bar_progress_bg_gold = 2131165460;
        public static final int ic_back_normal = 2131165462;
        public static final int ic_back_pressed = 2131165463;
        public static final int ic_flash_off = 2131165468;
        public static final int ic_flash_on = 2131165469;
        public static final int ic_refresh = 2131165476;
        public static final int ic_seek_dot = 2131165477;
        public static final int ic_stream_video_shadow = 2131165478;
        public static final int ic_video_pause = 2131165479;
        public static final int ic_video_play = 2131165480;
        public static final int ic_video_top_shadow = 2131165481;
        public static final int scan_ray = 2131165624;
    }
}
