package com.calvalor.app;

public final class R {
    private R() {}

    public static final class color {
        public static final int bg_card = 2131034145;
        public static final int bg_card_hover = 2131034146;
        public static final int bg_dark = 2131034147;
        public static final int black = 2131034148;
        public static final int border = 2131034149;
        public static final int danger = 2131034164;
        public static final int primary = 2131034866;
        public static final int primary_dark = 2131034867;
        public static final int primary_hover = 2131034870;
        public static final int qr_background = 2131034877;
        public static final int success = 2131034884;
        public static final int text_primary = 2131034891;
        public static final int text_secondary = 2131034892;
        public static final int white = 2131034895;

        private color() {}
    }

    public static final class drawable {
        public static final int ic_settings = 2131165337;
        public static final int refresh_progress_bar = 2131165410;
        public static final int shibacoin = 2131165411;
        public static final int ic_launcher = 2131165328;

        private drawable() {}
    }

    public static final class id {
        public static final int balance_amount = 2131230807;
        public static final int balance_value = 2131230808;
        public static final int bottom_navigation = 2131230816;
        public static final int btn_back_from_keys = 2131230821;
        public static final int btn_back_from_send = 2131230822;
        public static final int btn_back_from_settings = 2131230823;
        public static final int btn_copy_private_key = 2131230824;
        public static final int btn_create_wallet = 2131230825;
        public static final int btn_keys_from_settings = 2131230826;
        public static final int btn_open_wallet = 2131230827;
        public static final int btn_reset_send = 2131230828;
        public static final int btn_scan_qr = 2131230829;
        public static final int btn_send = 2131230830;
        public static final int btn_send_from_qr = 2131230831;
        public static final int btn_settings = 2131230832;
        public static final int btn_toggle_private_key = 2131230833;
        public static final int content_container = 2131230864;
        public static final int footer = 2131230936;
        public static final int home_screen = 2131230954;
        public static final int input_confirm_password = 2131230967;
        public static final int input_email = 2131230968;
        public static final int input_password = 2131230969;
        public static final int input_private_key = 2131230970;
        public static final int input_send_address = 2131230971;
        public static final int input_send_amount = 2131230972;
        public static final int input_send_fee = 2131230973;
        public static final int keys_card = 2131230980;
        public static final int keys_private_key_label = 2131230981;
        public static final int keys_public_key_label = 2131230982;
        public static final int keys_title = 2131230983;
        public static final int layout_send_address = 2131230986;
        public static final int layout_send_amount = 2131230987;
        public static final int layout_send_fee = 2131230988;
        public static final int loading_overlay = 2131230997;
        public static final int logo = 2131230998;
        public static final int nav_home = 2131231059;
        public static final int nav_new_wallet = 2131231060;
        public static final int pending_balance_amount = 2131231109;
        public static final int private_key = 2131231116;
        public static final int public_key = 2131231119;
        public static final int qr_available_balance_label = 2131231120;
        public static final int qr_card = 2131231121;
        public static final int qr_code = 2131231122;
        public static final int refresh_progress = 2131231126;
        public static final int send_available_balance_label = 2131231158;
        public static final int send_balance_amount = 2131231159;
        public static final int send_card = 2131231160;
        public static final int send_title = 2131231161;
        public static final int settings_card = 2131231162;
        public static final int settings_currency_label = 2131231163;
        public static final int settings_language_label = 2131231164;
        public static final int settings_title = 2131231165;
        public static final int spinner_currency = 2131231183;
        public static final int spinner_language = 2131231184;
        public static final int toolbar = 2131231241;
        public static final int wallet_address = 2131231267;
        public static final int wallet_screen = 2131231268;

        private id() {}
    }

    public static final class layout {
        public static final int activity_main = 2131427356;

        private layout() {}
    }

    public static final class menu {
        public static final int bottom_nav_menu = 2131558400;

        private menu() {}
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131623936;
        public static final int ic_launcher_round = 2131623937;

        private mipmap() {}
    }

    public static final class string {
        public static final int add_output = 2131820571;
        public static final int address_type = 2131820572;
        public static final int amount = 2131820573;
        public static final int app_name = 2131820575;
        public static final int available_balance = 2131820578;
        public static final int back = 2131820579;
        public static final int balance = 2131820580;
        public static final int camera_permission_required = 2131820594;
        public static final int cancel = 2131820595;
        public static final int checking_balance = 2131820599;
        public static final int confirm_password = 2131820601;
        public static final int confirm_send = 2131820602;
        public static final int confirm_send_message = 2131820603;
        public static final int copied = 2131820604;
        public static final int copy = 2131820605;
        public static final int create = 2131820606;
        public static final int currency = 2131820607;
        public static final int currency_aud = 2131820608;
        public static final int currency_btc = 2131820609;
        public static final int currency_cad = 2131820610;
        public static final int currency_eur = 2131820611;
        public static final int currency_gbp = 2131820612;
        public static final int currency_usd = 2131820613;
        public static final int email = 2131820615;
        public static final int enable_camera_permission = 2131820616;
        public static final int enter_address = 2131820617;
        public static final int enter_private_key = 2131820618;
        public static final int error_loading_balance = 2131820621;
        public static final int error_sending_tx = 2131820622;
        public static final int fee = 2131820626;
        public static final int generate_new = 2131820627;
        public static final int hide = 2131820628;
        public static final int history = 2131820630;
        public static final int home = 2131820631;
        public static final int import_existing = 2131820633;
        public static final int insufficient_funds = 2131820634;
        public static final int invalid_address = 2131820635;
        public static final int invalid_amount = 2131820636;
        public static final int invalid_fee = 2131820637;
        public static final int keys = 2131820639;
        public static final int language = 2131820640;
        public static final int legacy = 2131820641;
        public static final int loading = 2131820651;
        public static final int made_by = 2131820668;
        public static final int max = 2131820691;
        public static final int native_segwit = 2131820754;
        public static final int network = 2131820755;
        public static final int new_wallet = 2131820756;
        public static final int no = 2131820757;
        public static final int ok = 2131820758;
        public static final int open = 2131820759;
        public static final int open_by_key = 2131820760;
        public static final int password = 2131820761;
        public static final int private_key = 2131820767;
        public static final int private_key_wif = 2131820768;
        public static final int public_key = 2131820769;
        public static final int reset = 2131820770;
        public static final int scan_qr = 2131820771;
        public static final int segwit = 2131820776;
        public static final int send = 2131820777;
        public static final int send_coins = 2131820778;
        public static final int settings = 2131820779;
        public static final int show = 2131820780;
        public static final int transaction_failed = 2131820784;
        public static final int transaction_sent = 2131820785;
        public static final int version = 2131820786;
        public static final int wallet = 2131820787;
        public static final int wallet_title = 2131820788;
        public static final int yes = 2131820789;

        private string() {}
    }

    public static final class style {
        public static final int ButtonOutline = 2131886367;
        public static final int ButtonPrimary = 2131886368;
        public static final int CardStyle = 2131886369;
        public static final int EditTextStyle = 2131886373;
        public static final int Theme_CalvaLor = 2131886709;

        private style() {}
    }
}
