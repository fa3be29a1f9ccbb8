package com.zalvono.sylibx.beestation.resource;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;

public final class R {
  private R() {}

  public static final class string {
    @StringRes public static final int str_ok = 2132085070;
    @StringRes public static final int str_cancel = 2132084859;
    @StringRes public static final int str_no = 2132085046;
    @StringRes public static final int str_yes = 2132085255;
    @StringRes public static final int str_delete = 2132084900;
    @StringRes public static final int str_remove = 2132085113;
    @StringRes
    public static final int str_no_items = 2132085056;
    @StringRes public static final int str_done = 2132084919;
    @StringRes public static final int str_close = 2132084871;
    @StringRes public static final int str_back = 2132084841;
    public static final int str_open_setting = 2132085077;

    @StringRes
    public static final int lib_bssettings_version_up_to_date =
        2132083975;
    @StringRes
    public static final int lib_bssettings_new_version_available =
        2132083832;
    @StringRes
    public static final int lib_bssettings_go_to_update =
        2132083824;
    @StringRes public static final int lib_bssettings_capacity = 2132083800;
    @StringRes
    public static final int lib_bssettings_version_info_software =
        2132083974;
    @StringRes
    public static final int lib_bssettings_current_version =
        2132083804;
    @StringRes
    public static final int lib_bssettings_eula_confirm = 2132083822;
    @StringRes public static final int lib_bssettings_os_settings = 2132083846;
    @StringRes
    public static final int lib_bssettings_notification_channel_name =
        2132083833;
    @StringRes
    public static final int lib_bssettings_hard_disk_hibernation =
        2132083825;
    @StringRes
    public static final int lib_bssettings_notification_settings_title =
        2132083843;
    @StringRes
    public static final int lib_bssettings_notification_settings_desc =
        2132083841;
    @StringRes
    public static final int lib_bssettings_notification_settings_desc_higtlight =
        2132083842;
    @StringRes
    public static final int lib_bssettings_notification_toggle_title =
        2132083845;
    @StringRes
    public static final int lib_bssettings_notification_toggle_desc =
        2132083844;
    @StringRes
    public static final int lib_bssettings_remote_access_account =
        2132083864;
    @StringRes
    public static final int lib_bssettings_remote_access_desc = 2132083865;
    @StringRes
    public static final int lib_bssettings_remote_access_turn_on_reminder_title =
        2132083872;
    @StringRes
    public static final int lib_bssettings_remote_access_turn_on_reminder_desc =
        2132083871;
    @StringRes
    public static final int lib_bssettings_remote_access_remind_will_not_save_sensitive_data =
        2132083870;
    @StringRes
    public static final int lib_bssettings_remote_access_leave_reminder_title =
        2132083868;
    @StringRes
    public static final int lib_bssettings_remote_access_leave_reminder_desc =
        2132083867;
    @StringRes
    public static final int lib_bssettings_eula_title = 2132083823;
    @StringRes
    public static final int lib_bssettings_support_form = 2132083886;
    @StringRes
    public static final int lib_bssettings_this_website = 2132083892;
    @StringRes
    public static final int lib_bssettings_software_version_description =
        2132083884;
    @StringRes public static final int lib_language_code__bsm = 2132083995;
    @StringRes
    public static final int lib_language_code__dsm = 2132083996;
    @StringRes
    public static final int lib_bssettings_technical_support_id =
        2132083891;
    @StringRes
    public static final int lib_bssettings_ssh_port = 2132083885;
    @StringRes
    public static final int lib_bssettings_ip_address = 2132083826;
    @StringRes
    public static final int lib_bssettings_mac_address = 2132083829;
    @StringRes
    public static final int lib_bssettings_system_name = 2132083888;
    @StringRes
    public static final int lib_bssettings_device_name = 2132083807;
    @StringRes public static final int lib_bssettings_owner = 2132083847;
    @StringRes
    public static final int lib_bssettings_email_toggle_title = 2132083812;
    @StringRes
    public static final int lib_bssettings_download_description = 2132083809;
    @StringRes
    public static final int lib_bssettings_auto_update_description = 2132083789;
    @StringRes
    public static final int lib_bssettings_auto_update = 2132083788;
    @StringRes
    public static final int lib_bssettings_auto_update_setting_fail = 2132083790;
    @StringRes
    public static final int lib_bssettings_check_new_update =
        2132083801;
    @StringRes
    public static final int lib_bssettings_restart_desc = 2132083875;
    @StringRes public static final int lib_bssettings_restart = 2132083874;
    @StringRes
    public static final int lib_bssettings_restart_title = 2132083876;
    @StringRes
    public static final int lib_bssettings_update_dialog_reminder_title =
        2132083900;
    @StringRes
    public static final int lib_bssettings_update_dialog_reminder_message =
        2132083899;
    @StringRes public static final int lib_bssettings_update_now = 2132083901;
    @StringRes
    public static final int lib_bssettings_time_info = 2132083893;
    @StringRes public static final int lib_bssettings_users = 2132083973;
    @StringRes
    public static final int lib_bssettings_system_info_title =
        2132083887;
    @StringRes
    public static final int lib_bssettings_system_settings = 2132083889;
    @StringRes
    public static final int lib_bssettings_system_update = 2132083890;
    @StringRes
    public static final int lib_bssettings_product_model =
        2132083850;
    @StringRes
    public static final int lib_bssettings_product_serial_number =
        2132083851;
    @StringRes
    public static final int lib_bssettings_software_update_title =
        2132083883;
    @StringRes
    public static final int lib_bssettings_upgrade_rebooting_title =
        2132083911;
    @StringRes
    public static final int lib_bssettings_upgrade_fail = 2132083910;
    @StringRes
    public static final int lib_bssettings_err_restart_failed =
        2132083817;
    @StringRes
    public static final int lib_bssettings_err_shutdown_failed =
        2132083820;
    @StringRes
    public static final int lib_bssettings_err_loading_data =
        2132083816;
    @StringRes
    public static final int lib_bssettings_user_edit_description_fail =
        2132083923;
    @StringRes
    public static final int lib_bssettings_user_transfer_and_remove =
        2132083970;
    @StringRes
    public static final int lib_bssettings_user_remove_success =
        2132083964;
    @StringRes public static final int lib_bssettings_user_remove_fail = 2132083963;
    @StringRes
    public static final int lib_bssettings_user_remove_all_files_description =
        2132083958;
    @StringRes
    public static final int lib_bssettings_user_transfer_select =
        2132083972;
    @StringRes
    public static final int lib_bssettings_enc_module_fail = 2132083813;
    @StringRes
    public static final int lib_bssettings_loading = 2132083827;
    @StringRes
    public static final int lib_bssettings_time_zone = 2132083894;
    @StringRes
    public static final int lib_bssettings_beephotos_version = 2132083796;
    @StringRes
    public static final int lib_bssettings_beep_alert_title = 2132083795;
    @StringRes
    public static final int lib_bssettings_beeping_reason = 2132083797;
    @StringRes
    public static final int lib_bssettings_mute = 2132083830;
    @StringRes
    public static final int lib_bssettings_mute_failed = 2132083831;
    @StringRes
    public static final int lib_bssettings_notification_failure_prompt = 2132083838;
    @StringRes
    public static final int lib_bssettings_reauth_alert_desc = 2132083861;
    @StringRes
    public static final int lib_bssettings_reauth_alert_title = 2132083862;
    @StringRes
    public static final int lib_bssettings_beep_alert_abnormal = 2132083793;
    @StringRes
    public static final int lib_bssettings_beep_alert_normal = 2132083794;

    // System info
    @StringRes
    public static final int lib_bssettings_err_restart_or_shutdown_reason_backup_desc = 2132083818;
    @StringRes
    public static final int lib_bssettings_err_restart_or_shutdown_title = 2132083819;
    @StringRes
    public static final int lib_bssettings_error_unknown = 2132083821;
    @StringRes
    public static final int lib_bssettings_loading_system_status = 2132083828;
    @StringRes
    public static final int lib_bssettings_reason_eunit_redundant_power_fail = 2132083852;
    @StringRes
    public static final int lib_bssettings_reason_fan_fail = 2132083853;
    @StringRes
    public static final int lib_bssettings_reason_power_off = 2132083854;
    @StringRes
    public static final int lib_bssettings_reason_power_on = 2132083855;
    @StringRes
    public static final int lib_bssettings_reason_redundant_power_fail = 2132083856;
    @StringRes
    public static final int lib_bssettings_reason_reset_btn = 2132083857;
    @StringRes
    public static final int lib_bssettings_reason_sas_link_fail = 2132083858;
    @StringRes
    public static final int lib_bssettings_reason_volume_crash = 2132083859;
    @StringRes
    public static final int lib_bssettings_reason_volume_or_cache_crash = 2132083860;

    // check update restricted alert vs downloaded alert
    @StringRes
    public static final int lib_bssettings_update_temporary_unavailable_message =
        2132083902;
    @StringRes
    public static final int lib_bssettings_updates_downloaded = 2132083904;
    @StringRes
    public static final int lib_bssettings_downloading_percentage = 2132083810;

    // check update
    @StringRes
    public static final int lib_bssettings_precheck_title = 2132083849;
    @StringRes
    public static final int lib_bssettings_precheck_confirm = 2132083848;

    @StringRes
    public static final int lib_bssettings_upgrade_retry_button_title = 2132083912;
    @StringRes
    public static final int lib_bssettings_upgrade_download_fail = 2132083909;

    // Shutdown
    @StringRes
    public static final int lib_bssettings_shutdown = 2132083880;
    @StringRes
    public static final int lib_bssettings_shutdown_desc = 2132083881;
    @StringRes
    public static final int lib_bssettings_shutdown_title = 2132083882;

    @StringRes
    public static final int lib_bssettings_beefiles_version = 2132083792;
    @StringRes
    public static final int lib_bssettings_beestation_OSversion = 2132083798;
    @StringRes
    public static final int lib_bssettings_beestation_version = 2132083799;
    @StringRes
    public static final int lib_bssettings_beecam_version = 2132083791;
    @StringRes public static final int lib_bssettings_save_fail = 2132083877;

    // User
    @StringRes
    public static final int lib_bssettings_user_description = 2132083921;
    @StringRes
    public static final int lib_bssettings_user_management_title = 2132083955;
    @StringRes
    public static final int lib_bssettings_user_edit_description = 2132083922;
    @StringRes
    public static final int lib_bssettings_user_edit_description_hint = 2132083924;
    @StringRes
    public static final int lib_bssettings_user_email = 2132083925;

    // User invite
    @StringRes
    public static final int lib_bssettings_user_invite = 2132083926;
    @StringRes
    public static final int lib_bssettings_user_invite_again = 2132083927;
    @StringRes
    public static final int lib_bssettings_user_invite_by_qrcode = 2132083939;
    @StringRes
    public static final int lib_bssettings_user_invite_by_link = 2132083936;
    @StringRes
    public static final int lib_bssettings_user_invite_by_email = 2132083928;
    @StringRes
    public static final int lib_bssettings_user_invite_by_qrcode_generating = 2132083943;
    @StringRes
    public static final int lib_bssettings_user_invite_by_email_description = 2132083929;
    @StringRes
    public static final int lib_bssettings_user_invite_by_email_exist = 2132083930;
    @StringRes
    public static final int lib_bssettings_user_invite_by_email_fail = 2132083931;
    @StringRes
    public static final int lib_bssettings_user_invite_by_email_generating = 2132083932;
    @StringRes
    public static final int lib_bssettings_user_invite_by_email_invalid_format = 2132083933;
    @StringRes
    public static final int lib_bssettings_user_invite_by_email_send = 2132083934;
    @StringRes
    public static final int lib_bssettings_user_invite_by_email_success = 2132083935;
    @StringRes
    public static final int lib_bssettings_user_invite_by_link_fail = 2132083937;
    @StringRes
    public static final int lib_bssettings_user_invite_by_link_generating = 2132083938;
    @StringRes
    public static final int lib_bssettings_user_invite_by_qrcode_description = 2132083940;
    @StringRes
    public static final int lib_bssettings_user_invite_by_qrcode_expired_day = 2132083941;
    @StringRes
    public static final int lib_bssettings_user_invite_by_qrcode_generate_fail = 2132083942;
    @StringRes
    public static final int lib_bssettings_user_invite_by_qrcode_save = 2132083944;
    @StringRes
    public static final int lib_bssettings_user_invite_by_qrcode_save_success = 2132083945;
    @StringRes
    public static final int lib_bssettings_user_invite_by_qrcode_share = 2132083946;
    @StringRes
    public static final int lib_bssettings_user_invite_by_qrcode_title = 2132083947;
    @StringRes
    public static final int lib_bssettings_user_invite_description = 2132083948;
    @StringRes
    public static final int lib_bssettings_user_invite_expired = 2132083949;
    @StringRes
    public static final int lib_bssettings_user_invite_inviting = 2132083950;
    @StringRes
    public static final int lib_bssettings_user_invite_methods = 2132083951;
    @StringRes
    public static final int lib_bssettings_user_invite_reach_maximum = 2132083952;
    @StringRes
    public static final int lib_bssettings_user_invite_unlinked = 2132083953;
    @StringRes
    public static final int lib_bssettings_user_invite_unlinked_detail = 2132083954;

    // User remove
    @StringRes
    public static final int lib_bssettings_user_remove = 2132083956;
    @StringRes
    public static final int lib_bssettings_user_remove_title = 2132083965;
    @StringRes
    public static final int lib_bssettings_user_remove_description =
        2132083962;
    @StringRes
    public static final int lib_bssettings_user_remove_data_description =
        2132083961;

    // user transfer and remove
    @StringRes
    public static final int lib_bssettings_user_transfer_data =
        2132083971;
    @StringRes
    public static final int lib_bssettings_user_remove_with_transfer =
        2132083966;
    @StringRes
    public static final int lib_bssettings_user_remove_with_transfer_success =
        2132083969;
    @StringRes
    public static final int lib_bssettings_user_remove_with_transfer_description =
        2132083967;
    @StringRes
    public static final int lib_bssettings_user_remove_with_transfer_fail =
        2132083968;

    // user remove all files
    @StringRes
    public static final int lib_bssettings_user_remove_all_files =
        2132083957;
    @StringRes
    public static final int lib_bssettings_user_remove_all_files_success =
        2132083960;
    @StringRes
    public static final int lib_bssettings_user_remove_all_files_fail =
        2132083959;

    // Release note
    @StringRes
    public static final int lib_bssettings_release_note_link_text =
        2132083863;

    // update
    @StringRes
    public static final int lib_bssettings_update_version_instruction =
        2132083903;
    @StringRes
    public static final int lib_bssettings_update_beestation_alert_close =
        2132083895;
    @StringRes
    public static final int lib_bssettings_update_beestation_alert_title =
        2132083896;
    @StringRes
    public static final int lib_bssettings_update_beestation_alert_update =
        2132083897;
    @StringRes
    public static final int lib_bssettings_update_beestation_desc = 2132083898;
    @StringRes public static final int lib_bssettings_download = 2132083808;

    // Notification
    @StringRes
    public static final int lib_bssettings_notification_empty_desc =
        2132083837;
    @StringRes
    public static final int lib_bssettings_notification_history = 2132083839;
    @StringRes
    public static final int lib_bssettings_notification_history_desc =
        2132083840;
    @StringRes
    public static final int lib_bssettings_duplicate_notification_desc = 2132083811;
    @StringRes
    public static final int lib_bssettings_notification_download_complete_content =
        2132083834;
    @StringRes
    public static final int lib_bssettings_notification_downloand_channel_name = 2132083836;
    @StringRes
    public static final int lib_bssettings_notification_download_failed_content = 2132083835;

    // Upgrade
    @StringRes
    public static final int lib_bssettings_upgrading_title = 2132083920;
    @StringRes
    public static final int lib_bssettings_upgrade_dialog_title = 2132083907;
    @StringRes
    public static final int lib_bssettings_upgrade_dialog_message = 2132083906;
    @StringRes public static final int lib_bssettings_upgrade_dialog_update = 2132083908;
    @StringRes
    public static final int lib_bssettings_upgrade_dialog_cancel =
        2132083905;

    // Upgrading
    @StringRes
    public static final int lib_bssettings_upgrading_subtitle = 2132083919;
    @StringRes
    public static final int lib_bssettings_upgrading_preparing = 2132083916;
    @StringRes
    public static final int lib_bssettings_upgrading_package = 2132083915;
    @StringRes
    public static final int lib_bssettings_upgrading_program = 2132083917;
    @StringRes
    public static final int lib_bssettings_upgrading_configuring = 2132083914;
    @StringRes
    public static final int lib_bssettings_upgrading_analyzing = 2132083913;
    @StringRes
    public static final int lib_bssettings_upgrading_restarting_service = 2132083918;
    @StringRes
    public static final int lib_bssettings_err_during_upgrade_title = 2132083815;
    @StringRes
    public static final int lib_bssettings_err_during_upgrade_description =
        2132083814;

    @StringRes
    public static final int lib_bssettings_device_list_desc=2132083806;
    @StringRes
    public static final int lib_bssettings_device_empty_desc=2132083805;

    @StringRes public static final int lib_bssettings_copy = 2132083803;
    @StringRes public static final int lib_bssettings_copied_to_clipboard = 2132083802;
    @StringRes public static final int lib_bssettings_remote_access_valid_until = 2132083873;
    @StringRes
    public static final int lib_bssettings_remote_access_info_title = 2132083866;
    @StringRes
    public static final int lib_bssettings_remote_access_password = 2132083869;
    @StringRes
    public static final int lib_bssettings_sensitive_info_desc = 2132083879;
    @StringRes
    public static final int lib_bssettings_sensitive_info = 2132083878;

    private string() {}
  }

  public static final class drawable {
    @DrawableRes public static final int lib_push_ic_bee = 2131231592;

    // Notification center
    @DrawableRes
    public static final int lib_push_ic_notification = 2131231593;
    @DrawableRes
    public static final int lib_push_ic_notification_empty = 2131231594;
    @DrawableRes
    public static final int lib_push_ic_partial_error = 2131231595;
    @DrawableRes
    public static final int lib_power_settings_icon = 2131231591;

    // BS Setting
    @DrawableRes
    public static final int lib_bssettings_ic_update = 2131231587;
    @DrawableRes
    public static final int lib_bssettings_ic_system = 2131231586;
    @DrawableRes
    public static final int lib_bssettings_ic_notification = 2131231582;
    @DrawableRes
    public static final int lib_bssettings_ic_mail = 2131231581;
    @DrawableRes
    public static final int lib_bssettings_ic_listmore = 2131231580;
    @DrawableRes
    public static final int lib_bssettings_ic_upgrading_error = 2131231588;
    @DrawableRes
    public static final int lib_bssettings_ic_back = 2131231574;
    @DrawableRes
    public static final int lib_bssettings_ic_qrcode=2131231584;
    @DrawableRes
    public static final int lib_bssettings_ic_add_oval_32=2131231573;

    @DrawableRes
    public static final int lib_bssettings_ic_device_placeholder = 2131231576;
    @DrawableRes
    public static final int lib_bssettings_ic_user_placeholder = 2131231589;

    // Notification
    @DrawableRes
    public static final int lib_bs_settings_ic_notification = 2131231552;

    @DrawableRes
    public static final int lib_bssettings_ic_link = 2131231579;
    //edit icon
    @DrawableRes
    public static final int lib_bssettings_ic_edit = 2131231577;
    //delete icon
    @DrawableRes
    public static final int lib_bssettings_ic_delete = 2131231575;
    //share icon
    @DrawableRes
    public static final int lib_bssettings_ic_share_android = 2131231585;
    //info icon
    @DrawableRes
    public static final int lib_bssettings_ic_info = 2131231578;
    //power icon
    @DrawableRes
    public static final int lib_bssettings_ic_power = 2131231583;

    private drawable() {}
  }
}
