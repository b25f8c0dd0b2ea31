package live.yourtown.app;

public final class R {

    private R() {}

    // ─── String resources ───────────────────────────────────────────
    public static final class string {
        private string() {}
        public static int app_name           = 0x7f10001c;
        public static int widget_description = 0x7f1000a7;
        public static int widget_idle        = 0x7f1000a8;
        public static int widget_name        = 0x7f1000a9;
        public static int widget_paused      = 0x7f1000aa;
    }

    // ─── IDs ─────────────────────────────────────────────────────────
    public static final class id {
        private id() {}
        public static int alerts      = 0x7f080046;
        public static int art         = 0x7f08004d;
        public static int band        = 0x7f080054;
        public static int bar         = 0x7f080055;
        public static int browser     = 0x7f08005d;
        public static int delete_account = 0x7f080083;
        public static int header          = 0x7f0800c0;
        public static int like        = 0x7f0800da;
        public static int logo        = 0x7f0800e0;
        public static int near        = 0x7f080125;
        public static int note        = 0x7f08012a;
        public static int open        = 0x7f080130;
        public static int perm_body   = 0x7f08014c;
        public static int perm_card   = 0x7f08014d;
        public static int perm_no     = 0x7f08014e;
        public static int perm_title  = 0x7f08014f;
        public static int perm_yes    = 0x7f080150;
        public static int refresh     = 0x7f08015a;
        public static int root        = 0x7f080161;
        public static int setup       = 0x7f08017b;
        public static int site        = 0x7f080181;
        public static int skip        = 0x7f080182;
        public static int song        = 0x7f080189;
        public static int station     = 0x7f08019b;
        public static int store       = 0x7f08019e;
        public static int swipe       = 0x7f0801a2;
        public static int tab_account = 0x7f0801a4;
        public static int tab_board   = 0x7f0801a5;
        public static int tab_city    = 0x7f0801a6;
        public static int tab_feed    = 0x7f0801a7;
        public static int tab_mail    = 0x7f0801a8;
        public static int tab_messages = 0x7f0801a9;
        public static int tab_more    = 0x7f0801aa;
        public static int tab_people  = 0x7f0801ab;
        public static int tab_queue   = 0x7f0801ac;
        public static int tabs        = 0x7f0801ad;
        public static int web         = 0x7f0801ea;
        public static int widget_artist     = 0x7f0801eb;
        public static int widget_bars       = 0x7f0801ec;
        public static int widget_bars_still = 0x7f0801ed;
        public static int widget_idle       = 0x7f0801ee;
        public static int widget_mark       = 0x7f0801ef;
        public static int widget_next       = 0x7f0801f0;
        public static int widget_paused     = 0x7f0801f1;
        public static int widget_play       = 0x7f0801f2;
        public static int widget_prev       = 0x7f0801f3;
        public static int widget_root       = 0x7f0801f4;
        public static int widget_title      = 0x7f0801f5;
        public static int wordmark     = 0x7f0801f9;
    }

    // ─── Drawables ───────────────────────────────────────────────────
    public static final class drawable {
        private drawable() {}
        public static int ic_bulb   = 0x7f070087;
        public static int ic_bulb_off = 0x7f070088;
        public static int ic_desk_board = 0x7f070091;
        public static int ic_desk_more = 0x7f070092;
        public static int ic_desk_queue = 0x7f070093;
        public static int ic_heart  = 0x7f070094;
        public static int ic_heart_on = 0x7f070095;
        public static int ic_launcher_fg = 0x7f070097;
        public static int ic_like = 0x7f070098;
        public static int ic_prev =       0x7f0700a0;
        public static int ic_skip =       0x7f0700a2;
        public static int ic_stat = 0x7f0700a3;
        public static int ic_stat_ytl = 0x7f0700a4;
        public static int ic_tab_account = 0x7f0700a5;
        public static int ic_tab_city = 0x7f0700a6;
        public static int ic_tab_feed = 0x7f0700a7;
        public static int ic_tab_mail = 0x7f0700a8;
        public static int ic_tab_more = 0x7f0700a9;
        public static int ic_thumb_on = 0x7f0700aa;
        public static int ic_thumb_up = 0x7f0700ab;
        public static int ic_widget_pause = 0x7f0700ac;
        public static int ic_widget_play = 0x7f0700ad;
        public static int widget_bars_0 = 0x7f0700fa;
        public static int widget_bars_1 = 0x7f0700fb;
        public static int widget_bars_2 = 0x7f0700fc;
        public static int widget_bars_3 = 0x7f0700fd;
        public static int widget_bars_4 = 0x7f0700fe;
        public static int widget_bars_5 = 0x7f0700ff;
        public static int widget_bg = 0x7f070100;
        public static int widget_preview = 0x7f070101;
        public static int ytl_logo = 0x7f070102;
    }

    // ─── Layouts ─────────────────────────────────────────────────────
    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0b001c;
        public static int player_note = 0x7f0b0071;
        public static int player_widget = 0x7f0b0072;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 0x7f130000;
        public static int player_widget_info = 0x7f130001;
    }

    // ─── Menus ───────────────────────────────────────────────────────
    public static final class menu {
        private menu() {}
        public static int desk = 0x7f0d0000;
        public static int main = 0x7f0d0001;
        public static int tabs = 0x7f0d0002;
    }

    // ─── Mipmaps ─────────────────────────────────────────────────────
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_background = 0x7f0e0001;
        public static int ic_launcher_foreground = 0x7f0e0002;
        public static int ic_launcher_round = 0x7f0e0003;
    }

    // ─── Themes ──────────────────────────────────────────────────────
    public static final class style {
        private style() {}
        public static int Theme_Ytl = 0x7f110279;
    }

    // ─── Colours ─────────────────────────────────────────────────────
    public static final class color {
        private color() {}
        public static int ic_bg = 0x7f05005f;
        public static int tab   = 0x7f050305;
    }
}
