/*
 * Drives the NativeDevice Cordova plugin under Robolectric the way a page would, by calling the
 * JavaScript bridge directly and checking both the returned message text and the Android effects
 * recorded by shadows. Each test gets a fresh MainActivity and takes the bridge secret from the
 * page's first prompt before sending any action. Every action goes through exec, and execForObject
 * adds parsing of a successful JSON reply. Settings written by saveSetting or storeLoginId land in
 * shared preferences and are read back by later actions in the same test, so the order of calls
 * within a test matters.
 */
package com.dalnetix.royalteenpatti;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import org.apache.cordova.ExposedJsApi;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

@RunWith(RobolectricTestRunner.class)
public class NativeDeviceTest {
    private MainActivity activity;
    private WebView webView;
    /**
     * Set once in startApp and passed as the first argument of every exec call, so startApp must
     * run before any action.
     */
    private int secret;

    @Before
    public void startApp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The shadow lookups below (chrome client, JavaScript interface, last loaded URL) all go
        // through this one view.
        webView = activity.findViewById(100);
        // The page's first prompt: the bridge answers with its secret.
        JsPromptResult answer = new JsPromptResult(result -> { });
        shadowOf(webView).getWebChromeClient().onJsPrompt(webView, "https://localhost/", "", "gap_init:0", answer);
        // The prompt result is the secret as text; parseInt throws if the bridge answered with
        // anything else, failing setup.
        secret = Integer.parseInt(answer.getStringResult());
    }

    /** Calls an action as a page's cordova.exec does, and returns the messages that Cordova sends back. */
    private String exec(String action, Object... args) throws Exception {
        ExposedJsApi api = (ExposedJsApi) shadowOf(webView).getJavascriptInterface("_cordovaNative");
        // Every call uses the same callback id, which is why the assertions below look for
        // "NativeDevice1" next to the status code.
        return api.exec(secret, "NativeDevice", action, "NativeDevice1", new JSONArray(args).toString());
    }

    private JSONObject execForObject(String action, Object... args) throws Exception {
        String out = exec(action, args);
        // The whole output is the assertion message so a failure shows what came back, and the
        // JSON payload is taken from the first brace to the end.
        assertTrue(out, out.contains(" S01 NativeDevice1 {"));
        return new JSONObject(out.substring(out.indexOf('{')));
    }

    /** Nothing in this project writes loginId: it is stored as the rest of the app would. */
    private void storeLoginId(String loginId) {
        // commit writes synchronously, so the next exec already sees the value.
        activity.getSharedPreferences("com.tubbgames.teenpatti.prefs", Context.MODE_PRIVATE).edit()
                .putString("loginId", loginId).commit();
    }

    @Test
    public void getDeviceInfo() throws Exception {
        // Writing vibration first leaves the settings object with exactly two keys, loginId and
        // vibration, which the length check relies on.
        exec("saveSetting", "vibration", false);
        storeLoginId("player7");
        JSONObject info = execForObject("getDeviceInfo");
        assertEquals("Android", info.getString("platform"));
        // The version and SDK level expected here are those of the SDK the test runner emulates.
        assertEquals("15", info.getString("version"));
        assertEquals("35", info.getString("sdkVersion"));
        assertEquals("robolectric", info.getString("model"));
        assertEquals("robolectric", info.getString("manufacturer"));
        assertEquals("robolectric", info.getString("product"));
        assertFalse(info.getBoolean("isVirtual"));
        assertEquals("player7", info.getString("loginId"));
        JSONObject settings = info.getJSONObject("settings");
        assertEquals(2, settings.length());
        assertEquals("player7", settings.getString("loginId"));
        assertFalse(settings.getBoolean("vibration"));
    }

    @Test
    public void getDeviceInfoUuidIsTheDeviceIdElseAndroidId() throws Exception {
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        // With no phone-state permission the uuid comes from ANDROID_ID.
        assertEquals("a1b2c3", execForObject("getDeviceInfo").getString("uuid"));

        // Once the permission is granted and a device id exists, that id replaces ANDROID_ID in
        // the uuid.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(activity.getSystemService(TelephonyManager.class)).setDeviceId("358240051111110");
        assertEquals("358240051111110", execForObject("getDeviceInfo").getString("uuid"));
    }

    @Test
    public void vibrateRunsUnlessTurnedOff() throws Exception {
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        exec("saveSetting", "vibration", false);
        // With vibration turned off the action returns without starting the vibrator.
        exec("vibrate");
        assertFalse(shadowOf(vibrator).isVibrating());

        exec("saveSetting", "vibration", true);
        exec("vibrate");
        assertTrue(shadowOf(vibrator).isVibrating());
        // The plugin vibrates for 400 milliseconds.
        assertEquals(400, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void checkPermissionsAsksForContactsOnceWithoutAnEmailAccount() throws Exception {
        // With no account on the device the first call asks only for READ_CONTACTS.
        exec("checkPermissions");
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.READ_CONTACTS}, request.requestedPermissions);

        exec("checkPermissions");
        // The second call records no new request, so the same request object is still the last
        // one.
        assertSame(request, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void checkPermissionsAsksNothingWithAnEmailAccount() throws Exception {
        // An account of type "com.google" is enough for the plugin to skip the request.
        shadowOf(AccountManager.get(activity)).addAccount(new Account("player@example.com", "com.google"));
        exec("checkPermissions");
        assertNull(shadowOf(activity).getLastRequestedPermission());
        // Asking with a default of true and getting false shows the plugin stored checkPermissions
        // as false.
        assertEquals(false, execForObject("getSetting", "checkPermissions", true).get("result"));
    }

    @Test
    public void permissionAnswerRefreshesThePage() throws Exception {
        exec("checkPermissions");
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The user's denial is fed back through the activity.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        // The plugin reloads device info in the page even after a denial.
        assertEquals("javascript:refreshNativeDeviceInfo();", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void shareDialogOffersAChooserWithoutWhatsApp() throws Exception {
        // With no matching package installed the share goes through a chooser.
        exec("shareDialog", "Play", "Join me", "https://example.com/play");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share Tubb Teenpatti using", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Play", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Join me\n\nhttps://example.com/play", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareDialogGoesToWhatsAppWhenInstalled() throws Exception {
        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        // Installing this package makes the plugin send straight to it instead of opening a
        // chooser.
        shadowOf(activity.getPackageManager()).installPackage(whatsApp);
        exec("shareDialog", "Play", "Join me", "https://example.com/play");
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.whatsapp", send.getPackage());
    }

    @Test
    public void settingsAreSavedAndRead() throws Exception {
        // An unset key returns the given default, here true.
        assertEquals(true, execForObject("getSetting", "sound", true).get("result"));
        exec("saveSetting", "sound", false);
        // The saved false now wins over the default.
        assertEquals(false, execForObject("getSetting", "sound", true).get("result"));

        storeLoginId("player7");
        String out = exec("getSetting", "loginId", true);
        // A key stored as a string by storeLoginId, read with a boolean default, comes back with
        // status F09 rather than an S01 result.
        assertTrue(out, out.contains(" F09 NativeDevice1 "));
    }

    @Test
    public void sendMailOffersEmailApps() throws Exception {
        exec("sendMail", "support@example.com", "Help", "My chips are gone");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals("Submit Support Ticket", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The data URI carries no address; the recipient goes only in EXTRA_EMAIL as a one-element
        // array.
        assertEquals("mailto:", mail.getDataString());
        assertArrayEquals(new String[] {"support@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Help", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("My chips are gone", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void unknownActionIsInvalid() throws Exception {
        // An action the plugin does not know ends with status F07 and the callback id followed by
        // the error text.
        assertTrue(exec("nothing").endsWith(" F07 NativeDevice1 sInvalid action"));
    }
}
