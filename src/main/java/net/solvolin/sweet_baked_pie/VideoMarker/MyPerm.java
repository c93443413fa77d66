/*
 * Shows a settings screen for one storage permission, READ_EXTERNAL_STORAGE, on Android 6.0 and
 * later, and finishes at once on older systems. onCreate loads the preference layout and wires
 * three items: a switch that asks the system for the permission, an item that opens the system
 * app-details page, and, below Nougat only, an item that restarts the app. onResume matches the
 * switch to the real grant state each time the screen appears, including after the system
 * permission dialog closes. The permission callback only logs, so the screen relies on onResume to
 * refresh what it shows.
 */
package net.solvolin.sweet_baked_pie.VideoMarker;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Build.VERSION_CODES;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.MenuItem;

@TargetApi(VERSION_CODES.M)
public class MyPerm extends PreferenceActivity
{
    // 定数
    static final String[] PERMISSIONS = new String[]{
        Manifest.permission.READ_EXTERNAL_STORAGE
    };
    /**
     * onRequestPermissionsResult matches this value to recognise the answer to this screen's own
     * request.
     */
    static final int REQ_CODE = 801;
    /**
     * findPreference looks these keys up in the pref_perm layout, so they must match the keys
     * declared there.
     */
    static final String CATE_STORAGE = "cateStorage";
    static final String KEY_STATSTOR = "cfgStatStor";
    static final String KEY_SHOWINFO = "cfgShowInfo";
    static final String KEY_RESTAAPP = "cfgRestaApp";

    // クラス変数
    private Preference prefStatStor = null;
    private Preference prefShowInfo = null;
    private Preference prefRestaApp = null;

    // 古い端末では何もしない
    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // finish() does not end onCreate, so the else branch keeps the rest from running; the
        // preference fields then stay null, which onResume checks for.
        if (Build.VERSION.SDK_INT < VERSION_CODES.M) {
            finish();
        }
        else {
            // 表示項目の設定
            addPreferencesFromResource(R.xml.pref_perm);

            // イベントハンドラーを設定
            prefStatStor = findPreference(KEY_STATSTOR);
            prefShowInfo = findPreference(KEY_SHOWINFO);
            prefRestaApp = findPreference(KEY_RESTAAPP);
            prefStatStor.setOnPreferenceChangeListener(changeHdr);
            prefShowInfo.setOnPreferenceClickListener(clickHdr);

            // From Nougat on, the restart item is removed and its field nulled, so onResume and
            // the click handler skip it.
            if (Build.VERSION.SDK_INT >= VERSION_CODES.N) {
                 PreferenceCategory prefCate =
                     (PreferenceCategory)findPreference(CATE_STORAGE);
                prefCate.removePreference(prefRestaApp);
                prefRestaApp = null;
            } else {
                prefRestaApp.setOnPreferenceClickListener(clickHdr);
            }

            // ActionBarにホームボタンを表示する
            MyUty.setHomeButtonEnabled(this, true);
            MyUty.setDisplayHomeAsUpEnabled(this, true);
            MyUty.setSubTitle(this, R.string.menu_permission);
        }
    }

    // 画面表示のたびにチェックボックスの状態を合わせる
    @Override protected void onResume()
    {
        super.onResume();
        debug("onResume");

        // prefStatStor is null when onCreate finished early on an old device, and the instanceof
        // test also rejects that null.
        if (prefStatStor != null && prefStatStor instanceof SwitchPreference) {
            // パーミッション許可状態の取得
            SwitchPreference swpr = (SwitchPreference)prefStatStor;
            boolean isGranted = hasPermission(PERMISSIONS[0]);
            boolean doBefore = shouldShowRequest(PERMISSIONS[0]);

            // スイッチを表示 (非許可時は有効、以後無効)
            swpr.setChecked(isGranted);
            // The switch is disabled whenever shouldShowRequestPermissionRationale returns true,
            // and enabled otherwise.
            swpr.setEnabled(!doBefore);
            if (prefRestaApp != null) {
                // Restarting is offered only once the permission is granted.
                prefRestaApp.setEnabled(isGranted);
            }
        }
    }

    // 変更イベントに反応
    private Preference.OnPreferenceChangeListener changeHdr =
            new Preference.OnPreferenceChangeListener()
    {
        // スイッチの変化 (ONにする時だけ反応するはず)
        @Override public boolean onPreferenceChange(Preference pref,
                Object newVal)
        {
            boolean handled = false;
            String key = pref.getKey();

            if (KEY_STATSTOR.equals(key)) {
                requestPermissions();
                // Returning true lets the switch take the new value at once; the real state is set
                // again by onResume once the system dialog has closed.
                handled = true;
            }

            return handled;
        }
    };

    // クリックイベントに反応
    private Preference.OnPreferenceClickListener clickHdr =
            new Preference.OnPreferenceClickListener()
    {
        @Override public boolean onPreferenceClick(Preference pref)
        {
            // Starts as true and is cleared only when the key matches neither item.
            boolean handled = true;
            String key = pref.getKey();

            if (KEY_SHOWINFO.equals(key)) {
                openAppInfo();
            }
            else if (KEY_RESTAAPP.equals(key)) {
                restartApp();
            }
            else {
                handled = false;
            }

            return handled;
        }
    };

    //---------------------------------------------------------------------
    // パーミッション許可状態を取得する
    private boolean hasPermission(String perm)
    {
        // Below Marshmallow permissions are granted at install, so the result stays true there.
        boolean granted = true;

        if (Build.VERSION.SDK_INT >= VERSION_CODES.M) {
            int sp = checkSelfPermission(perm);
            debug("sp=" + sp);
            granted = (sp == PackageManager.PERMISSION_GRANTED);
        }

        return granted;
    }

    // パーミッション許可をシステムに依頼 (OS標準のポップアップが開く)
    private void requestPermissions()
    {
        // The system answers later through onRequestPermissionsResult, carrying REQ_CODE.
        requestPermissions(PERMISSIONS, REQ_CODE);
    }

    // 以前にパーミッションダイアログを表示したかどうか
    private boolean shouldShowRequest(String perm)
    {
        if (Build.VERSION.SDK_INT < VERSION_CODES.M) {
            return false;
        }
        else {
            return shouldShowRequestPermissionRationale(perm);
        }
    }

    // 許可ダイアログから「次回から表示しない」がチェックされていると
    // システム設定アプリを開いて個別に許可する必要がある
    private void openAppInfo()
    {
        // The "package" URI with this app's own name opens the system details page for this app,
        // where the user can grant permissions by hand.
        Intent it = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);

        it.setData(uri);
        startActivity(it);
    }

    // 本アプリを一度完全に終了して再開させる
    private void restartApp()
    {
        Context ctx = this;
        Intent it = new Intent(ctx, ActivityMain.class);
        // FLAG_CANCEL_CURRENT drops any earlier pending intent with the same request code 1 before
        // creating this one.
        PendingIntent pi = PendingIntent.getActivity(ctx, 1, it,
            PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alm = (AlarmManager)getSystemService(ALARM_SERVICE);

        // The alarm launches ActivityMain 100 ms from now, and System.exit(0) then ends the
        // current process, so the app starts again in a new process.
        alm.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pi);
        System.exit(0);
    }

    // パーミッション要求のコールバック
    @Override public void onRequestPermissionsResult(int requestCode,
            String[] perms, int[] results)
    {
        super.onRequestPermissionsResult(requestCode, perms, results);
        debug("onRequestPermissionsResult requestCode=" + requestCode);

        // The arrays come back empty when the request is interrupted, and there is then nothing to
        // check.
        if (perms.length == 0 || results.length == 0) {
            // 何もしない
        }
        else {
            switch (requestCode) {
              // パーミッションチェック (通常はここだけのはず)
            case REQ_CODE:
                // Only the first entry is checked because PERMISSIONS holds a single permission.
                if (TextUtils.equals(perms[0], PERMISSIONS[0])) {
                    if (results[0] == PackageManager.PERMISSION_GRANTED) {
                        debug("granted");
                        // (側にあるスイッチを有効にすることは
                        // パーミッション許可/不許可どっちでも後から来るので
                        // セットしない)
                    }
                    else {
                        debug("denied");
                        // (スイッチはPreferenceScreen復帰後のイベントで
                        // 無効になる)
                    }
                }
                break;
              default:
                break;
            }
        }
    }

    //---------------------------------------------------------------------
    // ActionBarのHomeアイコンが押された時に呼ばれる
    @Override public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId()) {
        // The ActionBar home button simply closes this screen.
        case android.R.id.home:
            finish();
            handled = true;
            break;

        default:
            handled = super.onOptionsItemSelected(item);
            break;
        }

        return handled;
    }

    //---------------------------------------------------------------------
    // デバッグ用 (何も出力しない)
    private void debug(String msg)
    {
    }
}
