/*
 * Groups int constants for the app's strings and arrays into two nested holder classes, StringIds
 * and ArrayIds, which callers read statically without creating instances. Most constants get their
 * value in their own declaration. The rest are declared blank and get their value in the owning
 * class's static initializer. Java runs that initializer once, when that nested class is first
 * initialized, so every field holds its value before outside code can read it. The two styles
 * differ in what callers may do with a constant, as the comments below describe. No value is
 * computed at runtime; every number is a fixed literal.
 */
package com.zensatia.recorder;

/**
 * Resource ids of the app's strings and arrays.
 */
public final class ResourceIds {
    /**
     * Holds the string ids, sorted by name rather than by value, so neighbouring names can have
     * far-apart numbers: all_records has 2131230770 while the next field, app_name, has
     * 2131230992. A new entry's value cannot be inferred from its position in the list.
     */
    public final static class StringIds {
        /**
         * A field initialized with a literal in its declaration is a compile-time constant. The
         * compiler copies 2131230767 into every class that reads about_app, so a changed value
         * only reaches callers once they are recompiled. Such a field may also serve as a switch
         * case label or an annotation element value.
         */
        public static final int about_app = 2131230767;
        public static final int action_set_default_rec = 2131230768;
        public static final int action_settings = 2131230769;
        public static final int all_records = 2131230770;
        public static final int app_name = 2131230992;
        /**
         * bit16 sorts before bit8 as text, and their values 2131230994 and 2131230995 follow that
         * text order, not the numeric bit depth.
         */
        public static final int bit16 = 2131230994;
        public static final int bit8 = 2131230995;
        public static final int bit_rate_preference_text = 2131230771;
        public static final int bps = 2131230772;
        public static final int btn_rec = 2131230773;
        public static final int btn_stop = 2131230774;
        public static final int bug = 2131230775;
        public static final int cancel_label = 2131230776;
        public static final int category_phone = 2131230777;
        public static final int category_phone_settings = 2131230778;
        public static final int category_wear = 2131230779;
        public static final int category_wear_settings = 2131230780;
        public static final int choose = 2131230781;
        public static final int close = 2131230782;
        public static final int cloud_disconnect_account = 2131230783;
        public static final int cloud_login_error = 2131230784;
        public static final int cloud_sync = 2131230785;
        public static final int cloud_sync_type_title = 2131230786;
        public static final int cloud_tags_to_sync = 2131230787;
        /**
         * The common_google_play_services_ ids, together with common_open_on_phone and the two
         * common_signin_button_text ids, form one contiguous run from 2131230739 to 2131230758.
         * Every value in that run is below about_app's 2131230767, even though these names sort
         * after it.
         */
        public static final int common_google_play_services_enable_button = 2131230739;
        public static final int common_google_play_services_enable_text = 2131230740;
        public static final int common_google_play_services_enable_title = 2131230741;
        public static final int common_google_play_services_install_button = 2131230742;
        public static final int common_google_play_services_install_text_phone = 2131230743;
        public static final int common_google_play_services_install_text_tablet = 2131230744;
        public static final int common_google_play_services_install_title = 2131230745;
        public static final int common_google_play_services_notification_ticker = 2131230746;
        public static final int common_google_play_services_unknown_issue = 2131230747;
        public static final int common_google_play_services_unsupported_text = 2131230748;
        public static final int common_google_play_services_unsupported_title = 2131230749;
        public static final int common_google_play_services_update_button = 2131230750;
        public static final int common_google_play_services_update_text = 2131230751;
        public static final int common_google_play_services_update_title = 2131230752;
        public static final int common_google_play_services_updating_text = 2131230753;
        public static final int common_google_play_services_updating_title = 2131230754;
        public static final int common_google_play_services_wear_update_text = 2131230755;
        public static final int common_open_on_phone = 2131230756;
        public static final int common_signin_button_text = 2131230757;
        public static final int common_signin_button_text_long = 2131230758;
        public static final int confirm_label = 2131230788;
        public static final int create_folder_error = 2131230789;
        public static final int create_folder_error_already_exists = 2131230790;
        public static final int create_folder_error_no_write_access = 2131230791;
        public static final int create_folder_label = 2131230792;
        public static final int create_folder_msg = 2131230793;
        public static final int create_folder_success = 2131230794;
        /**
         * custom_msg_for_developer jumps to 2131231004, while its neighbours sit near 2131230789
         * and 2131230795. Ids keep no numeric order across the class, so duplicates have to be
         * checked against every value, not just adjacent ones.
         */
        public static final int custom_msg_for_developer = 2131231004;
        public static final int dialog_cloud_tags_to_sync = 2131230795;
        public static final int drawer_close = 2131230796;
        public static final int drawer_open = 2131230797;
        public static final int echo_is_unavailable = 2131230798;
        public static final int echo_suppression_text = 2131230799;
        public static final int error_file_exist = 2131230800;
        public static final int error_incorrect_name = 2131230801;
        public static final int error_tag_exist = 2131230802;
        public static final int feedback_description = 2131230803;
        public static final int feedback_title = 2131230804;
        public static final int filesize_text = 2131230805;
        public static final int fraquency_rate_preference_text = 2131230806;
        public static final int frequency = 2131230807;
        public static final int gain = 2131230808;
        /**
         * The hz ids sort as text, so hz8000 comes after hz48000. Their values, 2131231006 to
         * 2131231009, follow that same text order.
         */
        public static final int hz22050 = 2131231006;
        public static final int hz44100 = 2131231007;
        public static final int hz48000 = 2131231008;
        public static final int hz8000 = 2131231009;
        public static final int idea = 2131230809;
        public static final int invalid_params = 2131230810;
        public static final int many_thanks = 2131230811;
        public static final int many_thanks_url = 2131230812;
        public static final int mono = 2131230813;
        public static final int msg_from_developer = 2131230814;
        public static final int need_connect_wear = 2131230815;
        public static final int noise_is_unavailable = 2131230816;
        public static final int noize_suppression_text = 2131230817;
        public static final int one_time_buy = 2131230818;
        public static final int other_cloud_is_synced = 2131230819;
        /**
         * Declared blank final with no initializer, so Java requires exactly one assignment, which
         * the static block supplies (2131231011). Such a field is not a compile-time constant:
         * readers fetch it from StringIds at run time, and that read triggers StringIds
         * initialization. A changed value reaches readers without recompiling them, but the field
         * cannot be a switch case label or an annotation element value.
         */
        public static final int pref_always_in_notification_bar;
        public static final int pref_always_in_notification_bar_summary = 2131230820;
        public static final int pref_always_in_notification_bar_title = 2131230821;
        /**
         * Removing this field's assignment from the static block would stop the class compiling,
         * and so would assigning it a second time there.
         */
        public static final int pref_audio_format;
        /**
         * Many pref_ key ids keep their value in the static block while their _summary and _title
         * companions use literals. A caller needing a constant expression must therefore check
         * which group an id belongs to.
         */
        public static final int pref_auto_start_after_record;
        public static final int pref_auto_start_after_record_summary = 2131230822;
        public static final int pref_auto_start_after_record_title = 2131230823;
        public static final int pref_auto_stop_after;
        public static final int pref_auto_stop_after_summary = 2131230824;
        public static final int pref_auto_stop_after_title = 2131230825;
        public static final int pref_change_icon_to_left;
        public static final int pref_change_icon_to_left_summary = 2131230826;
        public static final int pref_change_icon_to_left_title = 2131230827;
        public static final int pref_count_app_opened;
        public static final int pref_current_version;
        public static final int pref_do_not_disable_display;
        public static final int pref_do_not_disable_display_summary = 2131230828;
        public static final int pref_do_not_disable_display_title = 2131230829;
        /**
         * pref_general_settings has a literal, so it is a compile-time constant. Yet its value,
         * 2131231019, sits inside the run assigned by the static block, between
         * pref_do_not_disable_display (2131231018) and pref_how_call_record (2131231020).
         */
        public static final int pref_general_settings = 2131231019;
        public static final int pref_how_call_record;
        public static final int pref_how_call_record_title = 2131230830;
        public static final int pref_how_to_call_record_summary = 2131230831;
        /**
         * pref_keep_orientation is another literal inside that run: its 2131231021 falls between
         * pref_how_call_record's 2131231020 and pref_location's 2131231022.
         */
        public static final int pref_keep_orientation = 2131231021;
        public static final int pref_location;
        public static final int pref_location_summary = 2131230832;
        public static final int pref_location_title = 2131230833;
        public static final int pref_many_thanks = 2131231023;
        public static final int pref_pause_when_call;
        public static final int pref_pause_when_call_summary = 2131230834;
        public static final int pref_pause_when_call_title = 2131230835;
        public static final int pref_playback_source = 2131231025;
        public static final int pref_playback_source_title = 2131230836;
        public static final int pref_record_source_summary = 2131230837;
        public static final int pref_select_language;
        /**
         * pref_select_language_summary and pref_select_language_title are literals, 2131231027 and
         * 2131231028, right after their blank key's 2131231026. Most other _summary and _title ids
         * lie below 2131231000.
         */
        public static final int pref_select_language_summary = 2131231027;
        public static final int pref_select_language_title = 2131231028;
        /**
         * pref_show_icon_while_record keeps its literal 2131231029 in the declaration, squeezed
         * between two blank keys: pref_select_language (2131231026) and
         * pref_silent_mode_while_record (2131231030).
         */
        public static final int pref_show_icon_while_record = 2131231029;
        public static final int pref_show_icon_while_record_title = 2131230838;
        public static final int pref_silent_mode_while_record;
        public static final int pref_silent_mode_while_record_summary = 2131230839;
        public static final int pref_silent_mode_while_record_title = 2131230840;
        public static final int pref_split_record = 2131231031;
        public static final int pref_split_record_title = 2131230841;
        public static final int pref_stop_if_free_space_less_than = 2131231032;
        public static final int pref_storage_key = 2131231033;
        public static final int pref_sync_behavior_summary = 2131230842;
        public static final int pref_sync_behavior_title = 2131230843;
        public static final int pref_sync_options = 2131231034;
        public static final int pref_sync_options_title = 2131230844;
        public static final int pref_to_system_library;
        public static final int pref_to_system_library_summary = 2131230845;
        public static final int pref_to_system_library_title = 2131230846;
        /**
         * The pref_wear_ keys share their suffixes with phone-side pref_ keys. Most take their
         * values in the static block: 2131231036 to 2131231041, plus 2131231044 for
         * pref_wear_sync_behavior. pref_wear_show_icon_while_record and
         * pref_wear_silent_mode_while_record instead keep the literals 2131231042 and 2131231043.
         */
        public static final int pref_wear_always_in_notification_bar;
        public static final int pref_wear_audio_format;
        public static final int pref_wear_auto_start_after_record;
        public static final int pref_wear_auto_stop_after;
        public static final int pref_wear_change_icon_to_left;
        public static final int pref_wear_how_call_record;
        public static final int pref_wear_show_icon_while_record = 2131231042;
        public static final int pref_wear_silent_mode_while_record = 2131231043;
        public static final int pref_wear_sync_behavior;
        public static final int prefs_category_general = 2131230847;
        public static final int prefs_category_wear = 2131231045;
        /**
         * The three prefs_cloud_ ids are blank and get 2131231046 to 2131231048 in the static
         * block. prefs_source_record, also blank, gets 2131231049.
         */
        public static final int prefs_cloud_login;
        public static final int prefs_cloud_sync_type;
        public static final int prefs_cloud_tag_all;
        public static final int prefs_record_source_title = 2131230848;
        public static final int prefs_source_record;
        public static final int prefs_storage_summary = 2131230849;
        public static final int question = 2131230850;
        public static final int read_only = 2131230851;
        public static final int recording_time = 2131230852;
        public static final int selected_folder_label = 2131230853;
        public static final int send = 2131230854;
        /**
         * send_email is blank and gets 2131230855 in the static block. That value falls between
         * send (2131230854) and share_description (2131230856), both literals, so only send_email
         * in that stretch is missing from compile-time constant contexts.
         */
        public static final int send_email;
        public static final int share_description = 2131230856;
        public static final int skip_quiet_text = 2131230857;
        public static final int sound_multiple = 2131230858;
        public static final int source_mic_preference_text = 2131230859;
        public static final int speech_not_supported = 2131230860;
        public static final int speech_prompt = 2131230861;
        public static final int stereo = 2131230862;
        public static final int stereo_checker_preference_text = 2131230863;
        /**
         * The three stop_by_ ids are blank. Their values come from the static block, not from
         * these declarations.
         */
        public static final int stop_by_empty_memoty;
        public static final int stop_by_low_battery;
        public static final int stop_by_timer;
        public static final int str_action_open_on_the_phone = 2131230867;
        public static final int str_action_pause = 2131230868;
        public static final int str_action_rec_on_the_watch = 2131230869;
        public static final int str_action_resume = 2131230870;
        public static final int str_action_stop = 2131230871;
        public static final int str_action_sync = 2131230872;
        public static final int str_action_syncing = 2131230873;
        public static final int str_add_photo = 2131230874;
        public static final int str_add_tag = 2131230875;
        public static final int str_attention = 2131230876;
        public static final int str_button_rate = 2131230877;
        public static final int str_cancel = 2131230878;
        public static final int str_change_location = 2131230879;
        public static final int str_delete = 2131230880;
        public static final int str_delete_button_toast = 2131230881;
        public static final int str_delete_photo = 2131230882;
        public static final int str_description_hint = 2131230883;
        public static final int str_description_saved_failed_notification = 2131230884;
        public static final int str_description_title = 2131230885;
        public static final int str_dialog_add_tag = 2131230886;
        public static final int str_do_translate_better = 2131230887;
        public static final int str_do_translate_better_description = 2131230888;
        public static final int str_doy_you_rate_the_app = 2131230889;
        public static final int str_edit = 2131230890;
        public static final int str_edit_file_name = 2131230891;
        public static final int str_edit_record_title = 2131230892;
        public static final int str_edit_tag = 2131230893;
        public static final int str_edit_tags_title = 2131230894;
        public static final int str_exit_and_save_question = 2131230895;
        public static final int str_external_player = 2131230896;
        public static final int str_facebook_like_us = 2131230897;
        /**
         * str_file_size has 2131231050, far above the str_ ids around it, which sit near
         * 2131230900.
         */
        public static final int str_file_size = 2131231050;
        public static final int str_free_account = 2131230898;
        public static final int str_full_version = 2131230899;
        public static final int str_full_version_large = 2131230900;
        public static final int str_good = 2131230901;
        public static final int str_high = 2131230902;
        public static final int str_info = 2131230903;
        public static final int str_info_created = 2131230904;
        public static final int str_info_duration = 2131230905;
        public static final int str_info_size = 2131230906;
        public static final int str_low = 2131230907;
        public static final int str_medium = 2131230908;
        public static final int str_name = 2131230909;
        public static final int str_ok = 2131230910;
        /**
         * str_open takes 2131230978, out of step with str_ok (2131230910) and
         * str_open_app_on_phone (2131230911) on either side.
         */
        public static final int str_open = 2131230978;
        public static final int str_open_app_on_phone = 2131230911;
        public static final int str_open_app_on_watch = 2131230912;
        public static final int str_paid_information = 2131230913;
        public static final int str_pause = 2131230914;
        public static final int str_pro_account = 2131230915;
        public static final int str_quick_settings = 2131230916;
        public static final int str_rate_app = 2131230917;
        public static final int str_record_folder_label = 2131230918;
        public static final int str_record_name = 2131230919;
        public static final int str_recording = 2131230920;
        public static final int str_recording_left = 2131230921;
        public static final int str_recordings_for_sync = 2131230922;
        public static final int str_remove_message_text = 2131230923;
        public static final int str_rename = 2131230924;
        public static final int str_resume = 2131230925;
        public static final int str_save = 2131230926;
        public static final int str_save_and_exit = 2131230927;
        public static final int str_selected = 2131230928;
        public static final int str_set_tags = 2131230929;
        public static final int str_share_dismiss = 2131230930;
        public static final int str_share_facebook = 2131230931;
        public static final int str_share_google = 2131230932;
        public static final int str_share_voicechanger_text = 2131230979;
        public static final int str_sharing = 2131230933;
        public static final int str_stop = 2131230934;
        public static final int str_subscription_version = 2131230935;
        public static final int str_sync_canceled = 2131230936;
        public static final int str_sync_cloud = 2131230937;
        public static final int str_sync_cloud_left = 2131230938;
        public static final int str_sync_ok_message = 2131230939;
        public static final int str_sync_watch = 2131230940;
        public static final int str_tag_delete = 2131230941;
        public static final int str_title_on_pause_notification = 2131230942;
        public static final int str_title_saved_failed_notification = 2131230943;
        public static final int str_title_saved_ok_notification = 2131230944;
        public static final int str_title_syncing_notification = 2131230945;
        public static final int str_undo = 2131230946;
        public static final int str_unknown = 2131230947;
        public static final int str_upgrade_to_full_version = 2131230948;
        public static final int str_upgrade_to_pro = 2131230949;
        public static final int str_what_is_new = 2131230950;
        public static final int str_what_is_new_message = 2131230951;
        public static final int str_zip_title = 2131230952;
        public static final int subscibe_app = 2131230953;
        public static final int subscibe_app_finish = 2131230954;
        public static final int thankyou = 2131230955;
        /**
         * time_empty has 2131231051, the largest string id, one above prefs_source_record's
         * 2131231049 plus str_file_size's 2131231050.
         */
        public static final int time_empty = 2131231051;
        public static final int title_activity_about = 2131230956;
        public static final int title_activity_main = 2131230957;
        public static final int title_section1 = 2131230958;
        public static final int title_section2 = 2131230959;
        public static final int title_section3 = 2131230960;
        public static final int type_your_question = 2131230961;
        public static final int up_label = 2131230962;
        public static final int upgrade_app = 2131230963;
        public static final int warning_folder_label = 2131230964;
        public static final int warning_folder_msg = 2131230965;
        public static final int while_sync_error = 2131230966;
        public static final int write_to_developer = 2131230967;

        static {
            // Each assignment here gives a blank final its only value. The block runs once, on
            // first initialization of StringIds, and finishes before any run-time read of these
            // fields returns. The assignments follow name order, not value order: send_email near
            // the end gets 2131230855, lower than every pref_ value above it.
            pref_always_in_notification_bar = 2131231011;
            pref_audio_format = 2131231012;
            pref_auto_start_after_record = 2131231013;
            pref_auto_stop_after = 2131231014;
            pref_change_icon_to_left = 2131231015;
            pref_count_app_opened = 2131231016;
            pref_current_version = 2131231017;
            pref_do_not_disable_display = 2131231018;
            pref_how_call_record = 2131231020;
            pref_location = 2131231022;
            pref_pause_when_call = 2131231024;
            pref_select_language = 2131231026;
            pref_silent_mode_while_record = 2131231030;
            pref_to_system_library = 2131231035;
            pref_wear_always_in_notification_bar = 2131231036;
            pref_wear_audio_format = 2131231037;
            pref_wear_auto_start_after_record = 2131231038;
            pref_wear_auto_stop_after = 2131231039;
            pref_wear_change_icon_to_left = 2131231040;
            pref_wear_how_call_record = 2131231041;
            pref_wear_sync_behavior = 2131231044;
            // The prefs_ cloud and source ids continue the run at 2131231046 to 2131231049. It
            // begins just after prefs_category_wear's 2131231045, which is a literal in its
            // declaration.
            prefs_cloud_login = 2131231046;
            prefs_cloud_sync_type = 2131231047;
            prefs_cloud_tag_all = 2131231048;
            prefs_source_record = 2131231049;
            send_email = 2131230855;
            // The three stop_by_ ids take the consecutive values 2131230864 to 2131230866. They
            // sit directly between stereo_checker_preference_text (2131230863) and
            // str_action_open_on_the_phone (2131230867), both literals.
            stop_by_empty_memoty = 2131230864;
            stop_by_low_battery = 2131230865;
            stop_by_timer = 2131230866;
        }
    }

    /**
     * Holds the array ids, whose values start at 2131296256, above every string id, so a string id
     * and an array id can never share a value. As in StringIds, names are sorted while values are
     * not: auto_stop_after_values is 2131296266, while its options partner is 2131296257.
     */
    public final static class ArrayIds {
        public final static int audio_encoder_names = 2131296256;
        /**
         * audio_encoder_sufix is the only blank final among the array ids. It gets 2131296265 in
         * the static block below, so, unlike audio_encoder_names (2131296256), it is not a
         * compile-time constant and cannot be a switch case label.
         */
        public final static int audio_encoder_sufix;
        public final static int auto_stop_after_options = 2131296257;
        public final static int auto_stop_after_values = 2131296266;
        public final static int cloud_sync_type = 2131296258;
        public final static int cloud_type = 2131296267;
        public final static int how_to_call_record = 2131296259;
        /**
         * Modifier order, static final versus final static, has no effect in Java. language_list
         * behaves like its literal neighbours, with 2131296268 as the largest array id.
         */
        public static final int language_list = 2131296268;
        public final static int prefs_record_source_options = 2131296260;
        public final static int split_record_options = 2131296261;
        public final static int sync_behavior_options = 2131296262;
        public final static int wear_how_to_call_record = 2131296263;

        static {
            // Runs once, when ArrayIds is first initialized. It is separate from StringIds' static
            // block, so a run-time read of an ArrayIds field does not initialize StringIds, or the
            // other way round. Reading a literal-initialized field of either class is inlined by
            // the compiler and triggers neither block.
            audio_encoder_sufix = 2131296265;
        }
    }
}
