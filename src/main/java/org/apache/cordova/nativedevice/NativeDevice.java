/*
 * Exposes native device details and small helpers to the web layer of a Cordova app. execute maps
 * each action string to a method and returns false for unknown actions so the bridge can report
 * them. Most helpers read or write one private SharedPreferences file, whose boolean flags gate
 * vibration and the one-time permission request and whose full contents go back with the device
 * info. getIMEI builds an identifier by trying several sources in turn, and the permission
 * callback asks the page to refresh its device info.
 */
package org.apache.cordova.nativedevice;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Patterns;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PermissionHelper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeDevice extends CordovaPlugin {
    /**
     * Name of the preferences store used by every method here, so a key written by saveSetting
     * also shows up in the "settings" object of getDeviceInfo.
     */
    private static final String PREFS_NAME = "com.tubbgames.teenpatti.prefs";

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
    }

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // Only this branch and getSetting send a result through callbackContext; the other known
        // actions just return true.
        if ("getDeviceInfo".equals(action)) {
            // The platform is the manufacturer name only for one exact, case-sensitive match;
            // every other device gets "Android".
            String platform = Build.MANUFACTURER.equals("Amazon") ? "Amazon" : "Android";
            JSONObject o = new JSONObject();
            o.put("platform", platform);
            o.put("version", Build.VERSION.RELEASE);
            o.put("uuid", getIMEI());
            o.put("model", Build.MODEL);
            o.put("manufacturer", Build.MANUFACTURER);
            // Emulator heuristic: true when the fingerprint contains "generic" or the product name
            // contains "sdk", so either match alone is enough.
            o.put("isVirtual", Build.FINGERPRINT.contains("generic") || Build.PRODUCT.contains("sdk"));
            o.put("sdkVersion", Build.VERSION.SDK);
            o.put("product", Build.PRODUCT);
            // May be null; JSONObject.put with a null value removes the key, so "loginId" is then
            // absent from the result.
            o.put("loginId", getLoginId());

            // Return the whole settings map in the response
            SharedPreferences settings = cordova.getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            Map<String, ?> settingsMap = settings.getAll();
            // getAll keeps each stored type, so booleans saved by saveSetting come back as JSON
            // booleans.
            o.put("settings",settingsMap != null? new JSONObject(settingsMap) : new JSONObject());
            callbackContext.success(o);
        } else if ("vibrate".equals(action)) {
            vibrate();
        } else if ("checkPermissions".equals(action)) {
            checkPermissions();
        } else if ("shareDialog".equals(action)) {
            // Arguments are read by position (subject, message, url); a missing index makes
            // getString throw JSONException, which leaves execute.
            shareDialog(args.getString(0), args.getString(1),  args.getString(2));
        } else if ("getSetting".equals(action)) {
            JSONObject o = new JSONObject();
            // Index 1 is the default returned when the key is absent; the value is wrapped under
            // "result" rather than sent bare.
            o.put("result",getSetting(args.getString(0), args.getBoolean(1)));
            callbackContext.success(o);
        } else if ("saveSetting".equals(action)) {
            saveSetting(args.getString(0), args.getBoolean(1));
        } else if ("sendMail".equals(action)) {
            sendMail(args.getString(0), args.getString(1),  args.getString(2));
        } else {
            return false;
        }
        return true;
    }

    public void vibrate() {
        // Check if vibrator option is turned on by user
        SharedPreferences settings = cordova.getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // A missing "vibration" key counts as enabled, so vibration stays on until false is saved
        // for it.
        if(!settings.getBoolean("vibration",true))
            return;

        // Call Vibrator
        Vibrator v = (Vibrator) cordova.getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(400);
    }

    public void checkPermissions() {
        SharedPreferences settings = cordova.getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // If we don't have to check permissions, just return.
        if(!settings.getBoolean("checkPermissions", true)) {
            return;
        }

        // Request READ_CONTACTS
        if(getEmailId() == "") {
            // Requested only when no matching account name was found; request code 0 comes back to
            // onRequestPermissionResult, which does not check it.
            PermissionHelper.requestPermission(this, 0, Manifest.permission.READ_CONTACTS);
        }

        // So that we don't check permissions again.
        SharedPreferences.Editor editor = settings.edit();
        // Written before the user answers, so the request is made at most once until this flag is
        // set back to true.
        editor.putBoolean("checkPermissions",false);
        editor.apply();
    }

    public String getEmailId() {
        String possibleEmail = "";
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        //You can replace Patterns.EMAIL_ADDRESS by any pattern you want.
        Account[] accounts = AccountManager.get(cordova.getActivity().getApplicationContext()).getAccountsByType("com.google");
        for (Account account : accounts) {
            if (emailPattern.matcher(account.name).matches()) {
                possibleEmail = account.name;
                break;
            }
        }
        return possibleEmail;
    }

    public String getLoginId() {
        // Null when no "loginId" string is stored; saveSetting only ever writes booleans.
        return cordova.getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString("loginId", null);
    }

    public String getIMEI() {
        String IMEI = null;
        try {
            TelephonyManager tm = (TelephonyManager) cordova.getActivity().getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                // Any exception, such as a missing permission, is swallowed and leaves IMEI null
                // so the next source is tried.
                IMEI = tm.getDeviceId();
            }
        }catch (Exception ignored){}

        if(IMEI != null)
            return IMEI;

        // Fall back to the Wi-Fi MAC address
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Only the interface named wlan0, compared without case, is used.
                if (!nif.getName().equalsIgnoreCase("wlan0")) continue;

                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null) {
                    // break rather than continue: a wlan0 without a hardware address ends the
                    // search and falls through to the serial.
                    break;
                }

                StringBuilder macAddress = new StringBuilder();
                for (byte b : macBytes) {
                    // Each byte becomes two uppercase hex digits and a colon, e.g. bytes 0x0A,
                    // 0xFF give "0A:FF:" before the last colon is dropped.
                    macAddress.append(String.format("%02X:",b));
                }

                // With an empty address array this is skipped and IMEI becomes the empty string,
                // which is non-null and so is returned.
                if (macAddress.length() > 0) {
                    macAddress.deleteCharAt(macAddress.length() - 1);
                }
                IMEI = macAddress.toString();
            }
        }catch (Exception ignored){}

        if(IMEI != null)
            return IMEI;

        // Get the serial number
        if (Build.SERIAL != null && !Build.SERIAL.equalsIgnoreCase("unknown"))
            return Build.SERIAL;

        // Stock fallback: ANDROID_ID
        return Settings.Secure.getString(cordova.getActivity().getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public void shareDialog(String subject, String message, String url) {
        // See if we have WhatsApp installed.
        boolean isWhatsappInstalled;
        PackageManager pm=cordova.getActivity().getPackageManager();
        try {
            // Succeeds only when the package is installed; NameNotFoundException signals that it
            // is not.
            pm.getPackageInfo("com.whatsapp", PackageManager.GET_ACTIVITIES);
            isWhatsappInstalled = true;
        }
        catch (PackageManager.NameNotFoundException e) {
            isWhatsappInstalled = false;
        }

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        sendIntent.putExtra(Intent.EXTRA_TEXT, message + "\n\n" + url);

        // If we have WhatsApp installed, open it.
        if(isWhatsappInstalled) {
            // Targeting the package directly skips the chooser; otherwise the user picks any app
            // that handles plain-text sends.
            sendIntent.setPackage("com.whatsapp");
            cordova.getActivity().startActivity(sendIntent);
        }
        else {
            cordova.getActivity().startActivity(Intent.createChooser(sendIntent, "Share Tubb Teenpatti using"));
        }
    }

    public boolean getSetting(String key, boolean defaultValue) {
        return cordova.getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(key, defaultValue);
    }

    public void saveSetting(String key, boolean value) {
        SharedPreferences prefs = cordova.getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public void sendMail(String emailId, String subject, String message) {
        String[] to = {emailId};
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        // The bare mailto: data limits matches to email apps; the recipient goes in EXTRA_EMAIL,
        // which takes an array, hence the one-element to.
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.putExtra(Intent.EXTRA_EMAIL, to);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, message);
        cordova.getActivity().startActivity(Intent.createChooser(emailIntent, "Submit Support Ticket"));
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        // Let the webview refresh its device info whatever the outcome
        cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                // Posted to the UI thread because the WebView must be used there; the page must
                // define refreshNativeDeviceInfo for this to have any effect.
                webView.loadUrl("javascript:refreshNativeDeviceInfo();");
            }
        });
    }
}
