/*
 * Stores localized UI strings in the app's default SharedPreferences and reads them back with
 * English fallbacks. setLanguageJson copies fields from a server JSON object under preference keys
 * named after STRING_ID constants. getString maps a STRING_ID to its key and default, then calls
 * getLanguageValue. Because the enum names are the keys, getString returns the JSON text once
 * setLanguageJson has committed, and its own built-in default before that.
 */
package com.cytalor.platform.comm;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.json.JSONException;
import org.json.JSONObject;

public class LanguageUtil {

    /**
     * Each case passes the constant's name as the key, so tb_close looks up "tb_close". The
     * default written here is used only while that key is absent, since a stored value is always
     * returned first.
     */
    public static String getString(Context context, STRING_ID string_id) {
        String string = null;
        switch (string_id) {
            case tb_login_success:
                string = getLanguageValue(context, STRING_ID.tb_login_success.toString(), "Login success");
                break;
            case tb_login_fail:
                // After setLanguageJson has run without a login_fail field, it has stored "Login
                // fail", so that text is returned instead of the default given here.
                string = getLanguageValue(context, STRING_ID.tb_login_fail.toString(), "Login failed");
                break;
            case tb_network_error:
                string = getLanguageValue(context, STRING_ID.tb_network_error.toString(), "Network error.Please try again.");
                break;
            case tb_pay_success:
                string = getLanguageValue(context, STRING_ID.tb_pay_success.toString(), "Pay success");
                break;
            case tb_pay_fail:
                string = getLanguageValue(context, STRING_ID.tb_pay_fail.toString(), "Pay fail,Please try again.");
                break;
            case tb_pull_refresh:
                string = getLanguageValue(context, STRING_ID.tb_pull_refresh.toString(), "Pull to refresh");
                break;
            case tb_pull_loading:
                string = getLanguageValue(context, STRING_ID.tb_pull_loading.toString(), "Loading...");
                break;
            case tb_release_refresh:
                string = getLanguageValue(context, STRING_ID.tb_release_refresh.toString(), "Release to refresh");
                break;
            case tb_dialog_message:
                string = getLanguageValue(context, STRING_ID.tb_dialog_message.toString(), "Please wait...");
                break;
            case tb_refresh:
                string = getLanguageValue(context, STRING_ID.tb_refresh.toString(), "Refresh");
                break;
            case tb_close:
                string = getLanguageValue(context, STRING_ID.tb_close.toString(), "Close");
                break;
            case tb_billing_unavailable:
                string = getLanguageValue(context, STRING_ID.tb_billing_unavailable.toString(), "Billing unavailable");
                break;
            case tb_item_unavailable:
                string = getLanguageValue(context, STRING_ID.tb_item_unavailable.toString(), "Item unavailable");
                break;
            case tb_web_error:
                string = getLanguageValue(context, STRING_ID.tb_web_error.toString(), "Error, Pull down to refresh...");
                break;
            case tb_network_invalid:
                string = getLanguageValue(context, STRING_ID.tb_network_invalid.toString(), "network is invalid");
                break;
            case tb_try_again:
                string = getLanguageValue(context, STRING_ID.tb_try_again.toString(), "Try Again");
                break;
            case tb_cancel:
                string = getLanguageValue(context, STRING_ID.tb_cancel.toString(), "Cancel");
                break;
            case tb_failed_to_init_order:
                string = getLanguageValue(context, STRING_ID.tb_failed_to_init_order.toString(), "Failed to initiate the order, do you want to try again?");
                break;
            case tb_open_web_err_info:
                string = getLanguageValue(context, STRING_ID.tb_open_web_err_info.toString(), "Please check your Internet connection and refresh");
                break;
            case tb_open_web_err_title:
                string = getLanguageValue(context, STRING_ID.tb_open_web_err_title.toString(), "Cannot Open Web Page");
                break;
            case tb_failed_share:
                string = getLanguageValue(context, STRING_ID.tb_failed_share.toString(), "Failed to share");
                break;
            case tb_ok:
                string = getLanguageValue(context, STRING_ID.tb_ok.toString(), "OK");
                break;
            case tb_do_not_support_sms:
                string = getLanguageValue(context, STRING_ID.tb_do_not_support_sms.toString(), "Do not support SMS");
                break;
            case tb_do_not_support_email:
                string = getLanguageValue(context, STRING_ID.tb_do_not_support_email.toString(), "Do not support Email");
                break;
            // Reached by any STRING_ID without a case, which in the enum is tb_wait, so that
            // constant yields an empty string.
            default:
                string = "";
                break;
        }
        return string;
    }


    /**
     * Writes one preference per known JSON field and commits them together, returning commit's
     * result, which is true only when the values reached storage. A null jsonObject throws on the
     * first isNull call, before anything is put, and that exception is not caught here.
     */
    public static boolean setLanguageJson(Context context, JSONObject jsonObject) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        try {
            // isNull is true both for an absent field and for a JSON null, so either one stores
            // the fallback. For example, {} stores "Login success" under tb_login_success, while
            // {"login_success":"Hola"} stores "Hola".
            prefsEditor.putString(STRING_ID.tb_login_success.toString(), jsonObject.isNull("login_success") ? "Login success" : jsonObject.getString("login_success"));
            prefsEditor.putString(STRING_ID.tb_login_fail.toString(), jsonObject.isNull("login_fail") ? "Login fail" : jsonObject.getString("login_fail"));
            prefsEditor.putString(STRING_ID.tb_network_error.toString(), jsonObject.isNull("network_error") ? "Network error.Please try again." : jsonObject.getString("network_error"));
            prefsEditor.putString(STRING_ID.tb_pay_success.toString(), jsonObject.isNull("pay_success") ? "Pay success" : jsonObject.getString("pay_success"));
            prefsEditor.putString(STRING_ID.tb_pay_fail.toString(), jsonObject.isNull("pay_fail") ? "Pay fail,Please try again" : jsonObject.getString("pay_fail"));
            prefsEditor.putString(STRING_ID.tb_pull_refresh.toString(), jsonObject.isNull("pull_refresh") ? "Pull to refresh" : jsonObject.getString("pull_refresh"));
            // The JSON field names do not always match the keys. "loading" fills tb_pull_loading,
            // and further down "sys_check_internet" fills tb_open_web_err_info and
            // "sys_filed_share" fills tb_failed_share.
            prefsEditor.putString(STRING_ID.tb_pull_loading.toString(), jsonObject.isNull("loading") ? "Loading..." : jsonObject.getString("loading"));
            prefsEditor.putString(STRING_ID.tb_release_refresh.toString(), jsonObject.isNull("release_refresh") ? "Release to refresh" : jsonObject.getString("release_refresh"));
            prefsEditor.putString(STRING_ID.tb_dialog_message.toString(), jsonObject.isNull("dialog_message") ? "Please wait..." : jsonObject.getString("dialog_message"));
            // Stored under a literal key with no STRING_ID constant, so getString cannot return
            // it. It can be read only through getLanguageValue with "tb_processing_order".
            prefsEditor.putString("tb_processing_order", jsonObject.isNull("processing_order") ? "Please wait a monment, we are processing your order." : jsonObject.getString("processing_order"));
            prefsEditor.putString(STRING_ID.tb_billing_unavailable.toString(), jsonObject.isNull("billing_unavailable") ? "Billing unavailable" : jsonObject.getString("billing_unavailable"));

            prefsEditor.putString(STRING_ID.tb_refresh.toString(), jsonObject.isNull("refresh") ? "Refresh" : jsonObject.getString("refresh"));
            // The fallback here is lowercase, unlike getString's "Close", so once this method runs
            // without a close field, getString returns the lowercase text.
            prefsEditor.putString(STRING_ID.tb_close.toString(), jsonObject.isNull("close") ? "close" : jsonObject.getString("close"));
            prefsEditor.putString(STRING_ID.tb_item_unavailable.toString(), jsonObject.isNull("item_unavailable") ? "Item unavailable" : jsonObject.getString("item_unavailable"));
            prefsEditor.putString(STRING_ID.tb_network_invalid.toString(), jsonObject.isNull("network_invalid") ? "network is invalid" : jsonObject.getString("network_invalid"));
            prefsEditor.putString(STRING_ID.tb_web_error.toString(), jsonObject.isNull("web_error") ? "Error, Pull down to refresh..." : jsonObject.getString("web_error"));

            prefsEditor.putString(STRING_ID.tb_try_again.toString(), jsonObject.isNull("sys_try_again") ? "Try Again" : jsonObject.getString("sys_try_again"));
            prefsEditor.putString(STRING_ID.tb_cancel.toString(), jsonObject.isNull("sys_cancel") ? "Cancel" : jsonObject.getString("sys_cancel"));
            prefsEditor.putString(STRING_ID.tb_failed_to_init_order.toString(), jsonObject.isNull("sys_failed_to_init_order") ? "Failed to initiate the order, do you want to try again?" : jsonObject.getString("sys_failed_to_init_order"));
            prefsEditor.putString(STRING_ID.tb_open_web_err_info.toString(), jsonObject.isNull("sys_check_internet") ? "Please check your Internet connection and refresh" : jsonObject.getString("sys_check_internet"));
            prefsEditor.putString(STRING_ID.tb_open_web_err_title.toString(), jsonObject.isNull("sys_cannot_open_web") ? "Cannot Open Web Page" : jsonObject.getString("sys_cannot_open_web"));

            prefsEditor.putString(STRING_ID.tb_failed_share.toString(), jsonObject.isNull("sys_filed_share") ? "Failed to share" : jsonObject.getString("sys_filed_share"));
            prefsEditor.putString(STRING_ID.tb_ok.toString(), jsonObject.isNull("sys_ok") ? "OK" : jsonObject.getString("sys_ok"));
            prefsEditor.putString(STRING_ID.tb_do_not_support_sms.toString(), jsonObject.isNull("sys_do_not_support_sms") ? "Do not support SMS" : jsonObject.getString("sys_do_not_support_sms"));
            prefsEditor.putString(STRING_ID.tb_do_not_support_email.toString(), jsonObject.isNull("sys_do_not_support_email") ? "Do not support Email" : jsonObject.getString("sys_do_not_support_email"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // commit writes synchronously on the calling thread, so this call blocks until storage
        // finishes.
        return prefsEditor.commit();
    }

    /**
     * Returns defaultValue only when stringKey has never been stored. A stored empty string is
     * returned as is.
     */
    public static String getLanguageValue(Context context, String stringKey, String defaultValue) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString(stringKey, defaultValue);
    }

    /**
     * The constant names are the preference keys written by setLanguageJson and read by getString,
     * so renaming one orphans text already stored under the old name.
     */
    public enum STRING_ID {
        tb_login_success, tb_login_fail, tb_network_error, tb_pay_success, tb_pay_fail, tb_pull_refresh, tb_pull_loading, tb_release_refresh, tb_dialog_message, tb_refresh, tb_close, tb_wait, tb_billing_unavailable, tb_item_unavailable, tb_web_error, tb_network_invalid, tb_try_again, tb_cancel, tb_failed_to_init_order, tb_open_web_err_info, tb_open_web_err_title, tb_failed_share, tb_ok, tb_do_not_support_sms, tb_do_not_support_email;

    }

}
