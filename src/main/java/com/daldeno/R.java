package com.daldeno;

public final class R {

    private R() {
    }

    public static final class anim {
        public static int screen_enter = 0x7f01002e;
        public static int screen_exit = 0x7f01002f;
        public static int screen_pop_enter = 0x7f010030;
        public static int screen_pop_exit = 0x7f010031;

        private anim() {
        }
    }

    public static final class color {
        public static int ic_launcher_background = 0x7f060066;
        public static int menu_item_icon_tint = 0x7f0602f2;
        public static int menu_item_text_tint = 0x7f0602f3;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f0800fe;
        public static int ic_launcher_foreground_bitmap = 0x7f0800ff;
        public static int ic_launcher_monochrome = 0x7f080100;
        public static int tv_banner = 0x7f0801f1;
        public static int ic_launcher_channel_logo = 0x7f0800fd;
        public static int home_card_bg = 0x7f0800db;
        public static int home_card_focus = 0x7f0800dd;
        public static int home_card_bottom_gradient = 0x7f0800dc;
        public static int home_card_focus_outer = 0x7f0800de;
        public static int home_pill_bg = 0x7f0800e7;
        public static int home_glow_top = 0x7f0800e2;
        public static int home_glow_bottom = 0x7f0800e1;
        public static int home_text_bg = 0x7f0800e8;
        public static int home_genre_chip_bg = 0x7f0800e0;
        public static int home_hero_scrim = 0x7f0800e6;
        public static int home_hero_info_panel = 0x7f0800e5;
        public static int home_hero_imdb_pill = 0x7f0800e4;
        public static int home_dot_bg = 0x7f0800df;
        public static int home_hero_accent_dot = 0x7f0800e3;
        public static int app_logo = 0x7f080077;
        public static int app_logo_compact = 0x7f080078;
        public static int player_loader_sweep = 0x7f0801ec;
        public static int badge_orange = 0x7f08007c;
        public static int badge_dark = 0x7f08007b;
        public static int menu_panel_bg = 0x7f0801b6;
        public static int menu_panel_glow = 0x7f0801b7;
        public static int menu_icon_bg = 0x7f0801b1;
        public static int menu_item_bg = 0x7f0801b2;
        public static int menu_item_indicator_bg = 0x7f0801b4;
        public static int menu_header_bg = 0x7f0801b0;
        public static int menu_scrim_bg = 0x7f0801b8;
        public static int menu_bg = 0x7f0801af;
        public static int ic_home = 0x7f0800fa;
        public static int ic_history = 0x7f0800f8;
        public static int ic_history_play = 0x7f0800f9;
        public static int ic_episode_seen = 0x7f0800f5;
        public static int ic_episode_unseen = 0x7f0800f6;
        public static int ic_search_menu = 0x7f080114;
        public static int ic_search = 0x7f080112;
        public static int ic_categories = 0x7f0800f2;
        public static int ic_user = 0x7f080117;
        public static int ic_account = 0x7f0800e9;
        public static int ic_purchase = 0x7f080111;
        public static int ic_notification = 0x7f080109;
        public static int ic_warning = 0x7f080118;
        public static int rn_edit_text_material = 0x7f0801ed;
        public static int menu_item_modern_bg = 0x7f0801b5;
        public static int menu_item_icon_modern_bg = 0x7f0801b3;
        public static int ic_imdb_logo = 0x7f0800fb;
        public static int ic_favorite = 0x7f0800f7;
        public static int ic_watchlist_off = 0x7f080119;
        public static int ic_watchlist_on = 0x7f08011a;
        public static int ic_thumb_up = 0x7f080116;
        public static int ic_thumb_down = 0x7f080115;
        public static int ic_logout = 0x7f080101;
        public static int ic_arrow_down = 0x7f0800eb;
        public static int ic_player_play = 0x7f08010e;
        public static int ic_player_pause = 0x7f08010d;
        public static int ic_player_backward = 0x7f08010a;
        public static int ic_player_rewind_10 = 0x7f08010f;
        public static int ic_player_subtitles = 0x7f080110;
        public static int ic_player_fullscreen = 0x7f08010b;
        public static int ic_player_minimize = 0x7f08010c;

        private drawable() {
        }
    }

    public static final class font {
        public static int iransansx_regular = 0x7f090002;
        public static int iransansx_medium = 0x7f090001;
        public static int iransansx_bold = 0x7f090000;
        public static int iranyekanx_regular = 0x7f09000a;
        public static int iranyekanx_medium = 0x7f090009;
        public static int iranyekanx_bold = 0x7f090003;
        public static int iranyekanx_extrabold = 0x7f090004;
        public static int iranyekanx_fanum_regular = 0x7f090008;
        public static int iranyekanx_fanum_medium = 0x7f090007;
        public static int iranyekanx_fanum_demibold = 0x7f090006;
        public static int iranyekanx_fanum_bold = 0x7f090005;

        private font() {
        }
    }

    public static final class id {
        public static int splash_container = 0x7f0b02b6;
        public static int splash_logo = 0x7f0b02b7;
        public static int progress = 0x7f0b0271;
        public static int stage_text = 0x7f0b02c1;
        public static int error_text = 0x7f0b0104;
        public static int retry_btn = 0x7f0b027a;
        public static int version_text = 0x7f0b0317;
        public static int fk_timebar_scrubbing = 0x7f0b014c;
        public static int progress_track = 0x7f0b0275;
        public static int progress_fill = 0x7f0b0273;
        public static int badge_stack = 0x7f0b006b;
        public static int badge_season = 0x7f0b006a;
        public static int badge_episode = 0x7f0b0068;
        public static int badge_rating = 0x7f0b0069;
        public static int root = 0x7f0b0280;
        public static int hero_bg = 0x7f0b0177;
        public static int hero_shade = 0x7f0b0181;
        public static int hero_info = 0x7f0b017d;
        public static int hero_title_row = 0x7f0b0184;
        public static int hero_title = 0x7f0b0183;
        public static int hero_subtitle = 0x7f0b0182;
        public static int hero_genres_row = 0x7f0b0178;
        public static int hero_year = 0x7f0b0186;
        public static int hero_meta_row = 0x7f0b017f;
        public static int hero_vote_wrap = 0x7f0b0185;
        public static int hero_imdb_wrap = 0x7f0b017c;
        public static int hero_imdb_logo = 0x7f0b0179;
        public static int hero_imdb_rate = 0x7f0b017a;
        public static int hero_imdb_total = 0x7f0b017b;
        public static int hero_plot = 0x7f0b0180;
        public static int hero_list = 0x7f0b017e;
        public static int card_frame = 0x7f0b008f;
        public static int card_outer = 0x7f0b0095;
        public static int card_border = 0x7f0b008c;
        public static int card_clip = 0x7f0b008e;
        public static int card_overlay = 0x7f0b0096;
        public static int card_play = 0x7f0b0097;
        public static int card_bottom_grad = 0x7f0b008d;
        public static int card_image = 0x7f0b0090;
        public static int card_root = 0x7f0b0098;
        public static int card_meta_row = 0x7f0b0093;
        public static int card_meta_left = 0x7f0b0091;
        public static int card_more = 0x7f0b0094;
        public static int card_meta_right = 0x7f0b0092;
        public static int card_title = 0x7f0b0099;
        public static int section_title = 0x7f0b029e;
        public static int section_list = 0x7f0b029d;
        public static int update_overlay = 0x7f0b0311;
        public static int update_card = 0x7f0b030e;
        public static int update_title = 0x7f0b0315;
        public static int update_desc = 0x7f0b0310;
        public static int update_changelog = 0x7f0b030f;
        public static int update_skip = 0x7f0b0314;
        public static int update_button = 0x7f0b030d;
        public static int update_progress = 0x7f0b0312;
        public static int update_progress_text = 0x7f0b0313;
        public static int menu_scrim = 0x7f0b020a;
        public static int menu_logo_compact = 0x7f0b0208;
        public static int menu_list = 0x7f0b0207;
        public static int menu_app_icon = 0x7f0b0201;
        public static int menu_container = 0x7f0b0202;
        public static int menu_item_root = 0x7f0b0206;
        public static int menu_icon = 0x7f0b0203;
        public static int menu_title = 0x7f0b020b;
        public static int menu_indicator = 0x7f0b0205;
        public static int menu_icon_wrap = 0x7f0b0204;
        public static int menu_logo_wrap = 0x7f0b0209;
        public static int content_container = 0x7f0b00b6;
        public static int home_root = 0x7f0b018f;
        public static int home_error = 0x7f0b018b;
        public static int home_error_text = 0x7f0b018c;
        public static int home_retry_btn = 0x7f0b018e;
        public static int home_list = 0x7f0b018d;
        public static int home_text = 0x7f0b0190;
        public static int norsatix_logo_token = 0x7f0b0318;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 0x7f0e001c;
        public static int home_section_hero = 0x7f0e003b;
        public static int home_section_row = 0x7f0e003c;
        public static int home_section_text = 0x7f0e003d;
        public static int home_card_item = 0x7f0e003a;
        public static int history_card_item = 0x7f0e0039;
        public static int fragment_home = 0x7f0e0038;
        public static int menu_item = 0x7f0e0098;
        public static int activity_splash = 0x7f0e001d;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f100000;
        public static int ic_launcher_round = 0x7f100001;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int ca_gts_root_r1 = 0x7f120003;
        public static int ca_gts_root_r2 = 0x7f120004;
        public static int ca_gts_root_r3 = 0x7f120005;
        public static int ca_gts_root_r4 = 0x7f120006;
        public static int ca_isrg_root_x1 = 0x7f120007;
        public static int ca_isrg_root_x2 = 0x7f120008;
        public static int ca_digicert_global_root_ca = 0x7f120000;
        public static int ca_digicert_global_root_g2 = 0x7f120001;
        public static int ca_globalsign_root_r3 = 0x7f120002;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f13001c;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f14000b;
        public static int SplashTheme = 0x7f1401b9;
        public static int FilmKioTextView = 0x7f140146;
        public static int FilmKioTextBold = 0x7f140143;
        public static int FilmKioTextMedium = 0x7f140144;
        public static int FilmKioTextTitle = 0x7f140145;
        public static int ShapeAppearanceOverlay_DaldeNo_Card = 0x7f1401b8;

        private style() {
        }
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f170000;
        public static int file_paths = 0x7f170001;
        public static int network_security_config = 0x7f170002;

        private xml() {
        }
    }
}
