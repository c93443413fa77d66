/*
 * Static helpers with no shared state, used across the app: orientation checks and locking,
 * ActionBar and system UI settings gated by API level, a wider touch area through TouchDelegate,
 * formatting of millisecond times, version-appropriate colour and drawable lookup, and two
 * PackageManager checks, one on requested permissions and one on signing certificates.
 */
package net.solvolin.sweet_baked_pie.VideoMarker;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Build.VERSION_CODES;
import android.provider.Settings;
import android.view.TouchDelegate;
import android.view.View;

import java.util.Locale;

// 小物ユーティリティー
public class MyUty
{
    //---------------------------------------------------------------------
    // ActivityかviewからLandscapeかを判定する
    public static boolean isLandscape(Activity act)
    {
        Configuration cfg = act.getResources().getConfiguration();

        return (cfg.orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    public static boolean isLandscape(View view)
    {
        Configuration cfg = view.getResources().getConfiguration();

        return (cfg.orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    //---------------------------------------------------------------------
    // 自動回転に設定してあるかどうか
    public static boolean isAutoRotation(Activity act)
    {
        // -1 stands for both a missing setting and a failed read; only a value of 1 counts as
        // auto-rotation.
        int val = -1;
        try {
            ContentResolver cr = act.getContentResolver();
            val = Settings.System.getInt(cr,
                Settings.System.ACCELEROMETER_ROTATION, -1);
        } catch (Exception ex) {
            val = -1;
        }

        return (val == 1);
    }

    //---------------------------------------------------------------------
    // 横画面固定に切り替える (to landscape)
    public static boolean lockScreenAsLandscape(Activity act, boolean toLeft)
    {
        boolean succeeded = false;

        // toLeft selects reverse landscape, and otherwise plain landscape is used.
        int orientation = (toLeft)
            ?   ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
            :   ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        try {
            act.setRequestedOrientation(orientation);
            succeeded = true;
        } catch (Exception ex) {
            // Any exception from the request is reported as false rather than thrown.
            succeeded = false;
        }

        return succeeded;
    }

    //---------------------------------------------------------------------
    // ActionBarのHomeボタン(アイコン+▷表示)のイネーブル状態を設定する
    @TargetApi(VERSION_CODES.ICE_CREAM_SANDWICH)
    public static void setHomeButtonEnabled(Activity act, boolean enabled)
    {
        // Below the version checked here, these ActionBar helpers do nothing.
        if (Build.VERSION.SDK_INT >= VERSION_CODES.ICE_CREAM_SANDWICH) {
            ActionBar ab = act.getActionBar();
            ab.setHomeButtonEnabled(enabled);
        }
    }

    //---------------------------------------------------------------------
    // ActionBarのHomeアイコンの左の<が表示されるかどうかを設定する
    @TargetApi(VERSION_CODES.HONEYCOMB)
    public static void setDisplayHomeAsUpEnabled(Activity act, boolean enabled)
    {
        if (Build.VERSION.SDK_INT >= VERSION_CODES.HONEYCOMB) {
            ActionBar ab = act.getActionBar();
            ab.setDisplayHomeAsUpEnabled(enabled);
        }
    }

    //---------------------------------------------------------------------
    // ActionBarのsubtitleを設定する
    @TargetApi(VERSION_CODES.HONEYCOMB)
    public static void setSubTitle(Activity act, int resID)
    {
        if (Build.VERSION.SDK_INT >= VERSION_CODES.HONEYCOMB) {
            ActionBar ab = act.getActionBar();
            ab.setSubtitle(resID);
        }
    }

    //---------------------------------------------------------------------
    // ナビゲーションバーをダークにしたり隠したりする
    @TargetApi(VERSION_CODES.KITKAT)
    public static void darkNavigationBar(Activity act, boolean flag, boolean hide)
    {
        // The whole body is skipped below Ice Cream Sandwich, and the immersive flags below are
        // checked again for KitKat.
        if (Build.VERSION.SDK_INT >= VERSION_CODES.ICE_CREAM_SANDWICH) {
            View dv = act.getWindow().getDecorView();
            // Starting from 0 clears every flag not requested, so passing false for both flag and
            // hide restores normal system bars.
            int work = 0
            ;
            if (flag) {
                work |= View.SYSTEM_UI_FLAG_LOW_PROFILE
                ;
            }

            // 自動で現れて自動で消えるUIのモード
            if (hide && Build.VERSION.SDK_INT >= VERSION_CODES.KITKAT) {
                work |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                     |  View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                     |  View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                ;
            }
            dv.setSystemUiVisibility(work);
        }
    }

    //---------------------------------------------------------------------
    // タッチされる面積を拡大する (指定したサイズで
    // ボタンのレイアウト自体は変更しない)
    public static void enlargeHitRect(View view, int dpiWidID, int dpiHghID)
    {
        // 必要な変数
        Context ctx = view.getContext();
        // getDimension returns pixels for the dimen resource, which the cast truncates to whole
        // pixels.
        int width  = (int)ctx.getResources().getDimension(dpiWidID);
        int height = (int)ctx.getResources().getDimension(dpiHghID);
        Rect rect = new Rect();

        // 矩形
        rect.top = 0;
        rect.left = 0;
        rect.right = width;
        rect.bottom = height;

        // セット
        View parent = (View)view.getParent();
        // A parent holds only one TouchDelegate, so with several children of the same parent,
        // whichever was set last wins.
        parent.setTouchDelegate(new TouchDelegate(rect, view));
        // Each layout centres the area on the view, in the parent's coordinates.
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                    int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // For example, a view at left 100, right 140, top 20, bottom 60 with a 96 by 96
                // area gives an offset of (72, -8).
                rect.offsetTo((left + right - width) / 2, (top + bottom - height) / 2);
                parent.setTouchDelegate(new TouchDelegate(rect, v));
            }
        });
    }

    //---------------------------------------------------------------------
    // MM:SS形式の文字列に変換する
    public static String msec2str4(int msec)
    {
        // 桁を切りつめる
        int q = msec / 1000;

        // 必要な数字を抽出する
        int ss =  q       % 60;
        int mm =  q / 60;

        // Minutes are padded to a width of 3 and widen past 999.
        return String.format(Locale.US, "%3d:%02d", mm, ss);
    }

    //---------------------------------------------------------------------
    // M:SS.f形式の文字列に変換する
    public static String msec2str5(int msec)
    {
        // 桁を切りつめる
        int q = msec / 100;

        // 必要な数字を抽出する
        int fr = q         % 10;
        int ss = q / 10    % 60;
        int mm = q / 10/60;

        return String.format(Locale.US, "%2d:%02d.%d", mm, ss, fr);
    }

    //---------------------------------------------------------------------
    // 色を取得する (Android M版)
    @TargetApi(VERSION_CODES.M)
    public static int getColor(Context ctx, int resID)
    {
        int color;

        if (Build.VERSION.SDK_INT >= VERSION_CODES.M) {
            // On Marshmallow and later, Context.getColor is used, and older systems fall back to
            // Resources.getColor.
            color = ctx.getColor(resID);
        } else {
            color = ctx.getResources().getColor(resID);
        }

        return color;
    }

    //---------------------------------------------------------------------
    // Drawableを取得する (Android L版)
    @TargetApi(VERSION_CODES.LOLLIPOP)
    public static Drawable getDrawable(View view, int drawableId)
    {
        Drawable drawable = null;

        // On Lollipop and later, Context.getDrawable is used, and older systems fall back to
        // Resources.getDrawable.
        if (Build.VERSION.SDK_INT >= VERSION_CODES.LOLLIPOP) {
            drawable = view.getContext().getDrawable(drawableId);
        } else {
            drawable = view.getResources().getDrawable(drawableId);
        }
        return drawable;
    }

    //---------------------------------------------------------------------
    // ネットワーク系のパーミッションを要求しているか調べる
    public static boolean hasPermissions(Context ctx)
    {
        boolean hasPerm = false;
        PackageManager pm  = ctx.getPackageManager();
        String pack = ctx.getPackageName();
        // Every path through the loop ends in a break, so it runs once and serves as a block to
        // leave early.
        for (;;) {
            // 全パーミッションを取得する
            String[] perm;
            try {
               PackageInfo pi = pm.getPackageInfo(pack,
                   PackageManager.GET_PERMISSIONS);
               perm = pi.requestedPermissions;
               // A null permission list gives false.
               if (perm == null)
                   break;
            } catch (Exception ex) {
                // If the package lookup fails, the result is true.
                hasPerm = true;
                break;
            }

            // ネットワーク系があるかを調べる
            boolean inet = false;
            boolean anet = false;
            for (String s : perm) {
                if (Manifest.permission.INTERNET.equals(s)) inet = true;
                if (Manifest.permission.ACCESS_NETWORK_STATE.equals(s)) anet = true;
            }
            // The result is true only when both INTERNET and ACCESS_NETWORK_STATE are requested.
            if (inet && anet)
                hasPerm = true;
            break;
        }

        return hasPerm;
    }

    //---------------------------------------------------------------------
    // 正規配布のアプリかどうかを調べる
    public static boolean isGenuine(Context ctx)
    {
        boolean genuine = true;
        String pack = ctx.getPackageName();
        PackageManager pm  = ctx.getPackageManager();

        for (;;) {
            try {
                // パッケージに含まれる署名を取得
                PackageInfo pi = pm.getPackageInfo(pack, PackageManager.GET_SIGNATURES);

                // 内部の署名を確認して、既知の署名のどれかと一致したら正規とみなす
                Signature[] sig = pi.signatures;
                genuine = false;
                for (Signature cer : sig) {
                    final int DEV = -48087598;
                    final int REL = 573508261;
                    // Each signature's hashCode is compared with two fixed values, and one match
                    // is enough.
                    int hash = cer.hashCode();
                    if (hash == DEV || hash == REL) {
                        genuine = true;
                        break;
                    }
                }
            } catch (PackageManager.NameNotFoundException ex) {
                // A missing package gives false, and any other exception leaves the result true.
                genuine = false;
            } catch (Exception ex) {
                // 想定外のエラーは正規とみなす
                genuine = true;
            }
            break;
        }

        return genuine;
    }
}
