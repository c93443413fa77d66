/*
 * Runs the settings screen on top of PreferenceActivity. On creation it may lock the orientation,
 * depending on the "rotation" intent extra. Below Honeycomb it loads every preference XML into one
 * list. Otherwise the headers come from R.xml.headers, and each header opens Frag, which picks its
 * XML by a "cate" argument from the prefs table. In both cases the "cfgPrivacyP" item gets the
 * shared static listener privacyHdr, which shows the privacy dialog through the activity stored in
 * onCreate; onCreateDialog then builds that dialog with dialogPrivacy.
 */
package net.solvolin.sweet_baked_pie.VideoMarker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

@SuppressWarnings("deprecation")
public class MyConfig extends PreferenceActivity {


    // プリファランスヘッダ用定数
    static final Object[] prefs = new Object[] {
        "cateFiler",    R.xml.pref_filer,
        "cateShortcut", R.xml.pref_shortcut,
        "cateScreen",   R.xml.pref_screen,
        "cateRotation", R.xml.pref_rotation,
        "cateAudio",    R.xml.pref_audio,
        "cateSeek",     R.xml.pref_seek,
        "cateABRepeat", R.xml.pref_abrepeat,
        "cateIndexes",  R.xml.pref_indexes,
        "cateMinConsole",  R.xml.pref_minconsole,
        "cateMediaKeys",   R.xml.pref_mediakeys,
        "cateLegalInfo", R.xml.pref_legalinfo,
    };

    // ダイアログ用定数
    static final int DIALOG_PRIV = 611;

    /**
     * Set in onCreate so that the static privacyHdr, which Frag uses too, can call showDialog.
     * While it is null, a click returns false and no dialog opens.
     */
    private static Activity activity = null;

    @SuppressLint("InlinedApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ダイアログ用
        activity = this;

        // ロック判定用
        Intent it = this.getIntent();
        if (it != null) {
            // A negative value calls lockScreenAsLandscape with true, a positive value calls it
            // with false, and zero or a missing extra leaves the orientation alone.
            int rotation = it.getIntExtra("rotation", 0); 
            if (rotation < 0) {
            	MyUty.lockScreenAsLandscape(this, true);
            } else if (rotation > 0) {
            	MyUty.lockScreenAsLandscape(this, false);
            }
        }

        // ハニカム未満限定
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {

            // プリファランスを全部読み込み
            for (int i = 0; i < prefs.length; i += 2) {
                // The element is stored as an Object, so the cast unboxes the Integer resource id.
                addPreferencesFromResource((int)prefs[i+1]);
            }
            // findPreference only finds the key once all the XMLs above have been added.
            Preference ps = findPreference("cfgPrivacyP");
            if (ps != null) {
                ps.setOnPreferenceClickListener(privacyHdr);
            }
        }

        // アクションバーとリストを設定
        MyUty.setHomeButtonEnabled(this, true);
        MyUty.setDisplayHomeAsUpEnabled(this, true);
        MyUty.setSubTitle(this, R.string.menu_settings);
        ListView lv = getListView();
        if (lv != null) lv.setVerticalFadingEdgeEnabled(true);
    }

    @SuppressLint("NewApi")
    @Override
    public boolean onIsMultiPane() {
        // Pane choice uses the width in dp, which is widthPixels divided by density, with density
        // raised to at least 0.75. For example, 800 px at density 1.5 gives about 533 dp, so two
        // panes are used; 600 px at 1.5 gives 400 dp, so one pane is used.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        float dp = dm.density;
        if (dp < 0.75f ) dp = 0.75f;
        int width = dm.widthPixels;
        return (width / dp) >= 480;
    }

    @SuppressLint("NewApi")
    @Override
    public void onBuildHeaders(List<Header> target) {

        // ヘッダファイルを読み込み
        loadHeadersFromResource(R.xml.headers, target);
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Only the nested Frag class is accepted, compared by its binary name ending in "$Frag". A
        // header that names any other fragment is refused.
        String myName = MyConfig.class.getName() + "$Frag";
        if (myName.equals(fragmentName)) {
            return true;
        }
        return false;
    }

    // アクションバーのホームボタンで閉じる
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
        case android.R.id.home:
            finish();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    // ダイアログを生成する
    @SuppressLint("InlinedApi")
    @SuppressWarnings("NewApi")
    @Override
    protected AlertDialog onCreateDialog(int id) {
        // The only id handled is DIALOG_PRIV; any other id returns null. showDialog keeps the
        // created dialog, so dialogPrivacy runs once per activity instance.
        super.onCreateDialog(id);
        debug("onCreateDialog id=" + id);
        switch(id) {
        case DIALOG_PRIV: return dialogPrivacy();
        }
        return null;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        debug("onPrepareDialog id=" + id);
    }

    private static Preference.OnPreferenceClickListener privacyHdr = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            if (activity == null) return false;
            activity.showDialog(DIALOG_PRIV);
            return true;
        }
    };

    //------------------------------------------------------------------------

    // 設定フラグメントクラス (Android 3.x以降)
    public static class Frag extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // リソースID
            int id = 0;
            // カテゴリを受け取る
            String cate = getArguments().getString("cate");
            if (cate != null) {
                // カテゴリとプリファランスを照合
                for (int i = 0; i < prefs.length; i += 2) {
                    if (cate.equals(prefs[i])) {
                        id = (int)prefs[i+1];
                        break;
                    }
                }
                // プリファランスをセット
                if (id != 0) addPreferencesFromResource(id);
                // プライバシー情報
                Preference ps = findPreference("cfgPrivacyP");
                if (ps != null) ps.setOnPreferenceClickListener(privacyHdr);
            }
        }
    }

    //------------------------------------------------------------------------

    // プライバシーダイアログを生成する
    @SuppressLint("InflateParams")
    private AlertDialog dialogPrivacy() {

        // The same themed wrapper is used for inflating the view and for the builder, so the
        // content and the dialog frame both use DiaTheme.
        ContextThemeWrapper ctw = new ContextThemeWrapper(this, R.style.DiaTheme);
        View content = LayoutInflater.from(ctw).inflate(R.layout.dialog_privacy, null);

        // 角括弧をタグに置き換える
        String html = getString(R.string.label_privacy);
        // The string resource writes tags with square brackets, which are swapped for angle
        // brackets before parsing. For example, "[b]x[/b]" becomes "<b>x</b>". Every bracket in
        // the text is converted, including any meant literally.
        html = html.replaceAll("\\[", "<").replaceAll("\\]", ">");
        // テキストを読み込む
        final TextView tv = (TextView) content.findViewById(R.id.textViewPrivacy);
        tv.setText(Html.fromHtml(html));

        AlertDialog.Builder adb = new AlertDialog.Builder(ctw);
        adb.setTitle(R.string.itemPrivacyP);
        adb.setView(content);
        adb.setNegativeButton(R.string.face_close, null);
        return adb.create();
    }

    private void debug(String s) {
    }
}
