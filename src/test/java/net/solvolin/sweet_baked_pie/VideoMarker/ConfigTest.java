/*
 * Drives the settings screens under Robolectric. ActivityMain's menu opens MyConfig, a header
 * opens a MyConfig.Frag page, a toggled option is stored, and ActivityMain applies it when the
 * result comes back; the last page's privacy item opens a dialog. A second test takes MyPerm's
 * storage switch from denied to granted and opens the app-details screen. The third records every
 * key ActivityMain.loadConfig reads through a proxy, opens each page through its header's own
 * intent, and checks that each key sits on exactly one page with the type and stored default
 * loadConfig expects. The helpers find rows by identity in a ListView's adapter and idle the main
 * looper after each step.
 */
package net.solvolin.sweet_baked_pie.VideoMarker;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Fragment;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.preference.TwoStatePreference;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

    /**
     * Launches ActivityMain as the launcher would, then runs the main looper dry so work posted
     * during setup is done before the caller looks at views.
     */
    private static ActivityMain startMain() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class, launch).setup().get();
        ShadowLooper.idleMainLooper();
        return main;
    }

    /** Taps the list row that shows item (a header or a preference). */
    private static void tap(ListView lv, Object item) {
        ListAdapter a = lv.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            // Rows are matched by identity, not equals, so the caller must pass the exact Header
            // or Preference object the adapter holds; a row the adapter does not list fails the
            // test.
            if (a.getItem(i) == item) {
                shadowOf(lv).performItemClick(i);
                // Idling lets the click's fragment change or dialog take effect before the caller
                // looks for it.
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        fail("not listed: " + item);
    }

    private static MyConfig.Frag page(PreferenceActivity act) {
        // Pending fragment transactions run first, so a page opened by the last tap is found.
        ShadowLooper.idleMainLooper();
        for (Fragment f : act.getFragmentManager().getFragments()) {
            // Only a resumed Frag counts, so a page that is still attached but no longer in front
            // is skipped.
            if (f instanceof MyConfig.Frag && f.isResumed()) return (MyConfig.Frag) f;
        }
        throw new AssertionError("no page shown");
    }

    private static void tapPref(MyConfig.Frag page, String key) {
        // android.R.id.list is the ListView a PreferenceFragment draws its rows in; the key
        // becomes the Preference object that tap matches by identity.
        tap((ListView) page.getView().findViewById(android.R.id.list), page.findPreference(key));
    }

    // J21: main menu -> settings -> header -> page; a change is stored and applied on return;
    // the privacy item opens its dialog
    @Test
    public void settingsPagesStoreOptionsAndShowPrivacy() {
        ActivityMain main = startMain();
        ViewFlipper flipper = main.findViewById(R.id.viewFlipper);
        // Launched from the launcher, the flipper starts on child 1.
        assertEquals(1, flipper.getDisplayedChild());
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        // The settings screen is started for a result. Its intent builds MyConfig here and later
        // delivers the result back.
        Intent toConfig = shadowOf(main).getNextStartedActivityForResult().intent;
        MyConfig cfg = Robolectric.buildActivity(MyConfig.class, toConfig).setup().get();
        ListView headers = cfg.getListView();
        // Eleven headers, one per page; header 0 and header 10 are used below.
        assertEquals(11, headers.getAdapter().getCount());

        tap(headers, headers.getAdapter().getItem(0));
        MyConfig.Frag filer = page(cfg);
        // Every page is the same Frag class, told which page to build by its cate argument.
        assertEquals("cateFiler", filer.getArguments().getString("cate"));
        tapPref(filer, "cfgRecently");
        // Tapping a two-state row flips it. Because true is the default passed to getBoolean,
        // reading false proves the click wrote the preference.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(cfg).getBoolean("cfgRecently", true));
        // Even a cancelled result makes ActivityMain reload the settings, so the stored false
        // reaches G.cfgRecently.
        shadowOf(main).receiveResult(toConfig, android.app.Activity.RESULT_CANCELED, null);
        assertFalse(G.cfgRecently);
        // After the reload the flipper shows child 0 instead of 1.
        assertEquals(0, flipper.getDisplayedChild());

        // Back from a page returns to the header list instead of finishing the activity.
        cfg.onBackPressed();
        assertFalse(cfg.isFinishing());
        tap(headers, headers.getAdapter().getItem(10));
        tapPref(page(cfg), "cfgPrivacyP");
        Dialog dlg = ShadowDialog.getLatestDialog();
        assertTrue(dlg.isShowing());
        CharSequence text = ((TextView) dlg.findViewById(R.id.textViewPrivacy)).getText();
        // No bracket is left in the shown text, and the first StyleSpan among its spans must be
        // bold.
        assertFalse(text.toString().contains("["));
        StyleSpan[] bold = ((Spanned) text).getSpans(0, text.length(), StyleSpan.class);
        assertTrue(bold.length > 0 && bold[0].getStyle() == Typeface.BOLD);
    }

    // J22: the switch shows the grant, turning it on requests the permission, "show info" opens
    // the app's details; no restart item from N on
    @Test
    public void permissionSwitchFollowsGrantAndRequestsIt() {
        Application app = RuntimeEnvironment.getApplication();
        // The read permission starts out denied, so the switch must show unchecked and stay
        // enabled.
        shadowOf(app).denyPermissions(READ_EXTERNAL_STORAGE);
        ActivityMain main = startMain();
        // onClickPerm is called directly; the test only needs the MyPerm intent it starts for a
        // result.
        main.onClickPerm(null);
        Intent toPerm = shadowOf(main).getNextStartedActivityForResult().intent;
        // The controller is kept so the activity can be paused and resumed after the grant
        // changes.
        ActivityController<MyPerm> pc = Robolectric.buildActivity(MyPerm.class, toPerm).setup();
        ShadowLooper.idleMainLooper();
        MyPerm perm = pc.get();
        SwitchPreference sw = (SwitchPreference) perm.findPreference("cfgStatStor");
        assertFalse(sw.isChecked());
        assertTrue(sw.isEnabled());
        assertNull(perm.findPreference("cfgRestaApp"));

        // The tap is checked by the permission request the shadow recorded, with MyPerm's own
        // request code.
        tap(perm.getListView(), sw);
        ShadowActivity.PermissionsRequest req = shadowOf(perm).getLastRequestedPermission();
        assertArrayEquals(new String[] {READ_EXTERNAL_STORAGE}, req.requestedPermissions);
        assertEquals(MyPerm.REQ_CODE, req.requestCode);
        // The grant is made outside the activity, as a system dialog would make it. Pausing and
        // resuming makes MyPerm read the grant again, which checks the switch.
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE);
        pc.pause().resume();
        assertTrue(sw.isChecked());

        tap(perm.getListView(), perm.findPreference("cfgShowInfo"));
        Intent info = shadowOf(perm).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, info.getAction());
        // The details screen is addressed by a package: URI built from the app's package name.
        assertEquals(Uri.fromParts("package", app.getPackageName(), null), info.getData());
    }

    /**
     * Collects the static, non-final fields of G by name. String arrays become lists so that
     * equals compares their contents, and the first empty entry is dropped: {"webm", "", "ts"}
     * becomes [webm, ts]. List.remove(Object) removes only one match, so a second empty entry
     * would stay.
     */
    private static Map<String, Object> snapshotG() throws Exception {
        Map<String, Object> m = new HashMap<>();
        for (Field f : G.class.getDeclaredFields()) {
            // Final fields are skipped because no load can change them.
            if (!Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers())) continue;
            Object v = f.get(null);
            if (v instanceof String[]) {
                List<String> l = new ArrayList<>(Arrays.asList((String[]) v));
                l.remove("");
                v = l;
            }
            m.put(f.getName(), v);
        }
        return m;
    }

    // every key loadConfig reads sits on one page, with loadConfig's type and default
    @Test
    public void everyKeyLoadConfigReadsIsOnAPage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
        Map<String, Object> read = new LinkedHashMap<>(); // key -> boolean default, or "" for a string
        // The proxy records each two-argument get call, such as getBoolean(key, default) or
        // getString(key, default). It keeps a Boolean default, or "" for any other type, then
        // forwards the call to the real default preferences, so loadConfig still sees the stored
        // values.
        SharedPreferences rec = (SharedPreferences) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {SharedPreferences.class}, (p, m, a) -> {
                    if (a != null && a.length == 2 && m.getName().startsWith("get")) {
                        read.put((String) a[0], a[1] instanceof Boolean ? a[1] : "");
                    }
                    return m.invoke(sp, a);
                });
        // The wrapper hands back the recording proxy for whatever preferences name is asked for,
        // so every file loadConfig opens through it is recorded.
        ActivityMain.loadConfig(new ContextWrapper(app) {
            @Override public SharedPreferences getSharedPreferences(String name, int mode) {
                return rec;
            }
        });
        // With nothing stored yet, this snapshot holds the values loadConfig derives from its own
        // defaults.
        Map<String, Object> byDefault = snapshotG();
        Map<String, String> strings = new HashMap<>();
        // Pairs of string key and expected stored default.
        String[] s = {"cfgAddedExt", "flv mkv", "cfgExcluExt", "", "cfgThumbFil", "-2",
            "cfgThumbSce", "-2", "cfgThumbIco", "-2", "cfgAftTaste", "5", "cfgOpacBack", "4",
            "cfgOpacButt", "5", "cfgSwipSens", "40", "cfgSeekMode", "0"};
        for (int i = 0; i < s.length; i += 2) strings.put(s[i], s[i + 1]);

        // every header opens Frag with its page's key, as the header's own intent starts it
        MyConfig cfg = Robolectric.buildActivity(MyConfig.class).setup().get();
        // MyConfig.prefs holds two entries per page, with its key at each even index, so there are
        // half as many headers as entries.
        List<PreferenceActivity.Header> headers = new ArrayList<>();
        cfg.onBuildHeaders(headers);
        assertEquals(MyConfig.prefs.length / 2, headers.size());
        Map<String, Preference> onPages = new HashMap<>();
        for (int i = 0; i < headers.size(); i++) {
            PreferenceActivity.Header h = headers.get(i);
            String cate = h.fragmentArguments.getString("cate");
            assertEquals(MyConfig.prefs[2 * i], cate);
            assertEquals(MyConfig.Frag.class.getName(), h.fragment);
            // Each header's title is the string resource named after its page key.
            assertEquals(app.getString(app.getResources().getIdentifier(cate, "string",
                    app.getPackageName())), app.getString(h.titleRes));
            // The intent the header itself would launch is built and run in a fresh MyConfig, so
            // each page opens as a user would reach it.
            Intent it = cfg.onBuildStartFragmentIntent(h.fragment, h.fragmentArguments, h.titleRes, 0);
            List<PreferenceGroup> groups = new ArrayList<>();
            groups.add(page(Robolectric.buildActivity(MyConfig.class, it).setup().get()).getPreferenceScreen());
            assertTrue(cate, groups.get(0).getPreferenceCount() > 0);
            // Walks nested groups breadth first. put returns any earlier Preference stored under
            // the same key, so assertNull fails on a key that appears twice across all pages.
            while (!groups.isEmpty()) {
                PreferenceGroup g = groups.remove(0);
                for (int j = 0; j < g.getPreferenceCount(); j++) {
                    Preference p = g.getPreference(j);
                    if (p instanceof PreferenceGroup) groups.add((PreferenceGroup) p);
                    else assertNull(p.getKey(), onPages.put(p.getKey(), p));
                }
            }
        }
        assertTrue(onPages.containsKey("cfgPrivacyP"));

        // the pages store their defaults when shown
        Map<String, ?> stored = sp.getAll();
        // There must be as many string reads as rows in the table of string defaults, so no string
        // key read is left without an expected value.
        assertEquals(strings.size(), read.values().stream().filter(""::equals).count());
        // Every key read must be on a page. Booleans must be two-state rows storing loadConfig's
        // default, keys ending in Ext must be edit texts, and the rest must be lists of integer
        // values that contain the default.
        for (Map.Entry<String, Object> e : read.entrySet()) {
            String key = e.getKey();
            Preference p = onPages.get(key);
            assertNotNull(key, p);
            if (e.getValue() instanceof Boolean) {
                assertTrue(key, p instanceof TwoStatePreference);
                assertEquals(key, e.getValue(), stored.get(key));
            } else if (key.endsWith("Ext")) {
                assertTrue(key, p instanceof EditTextPreference);
                assertEquals(key, strings.get(key), stored.get(key));
            } else {
                ListPreference lp = (ListPreference) p;
                assertEquals(key, strings.get(key), stored.get(key));
                assertEquals(key, lp.getEntries().length, lp.getEntryValues().length);
                // parseInt throws on any value that is not an integer, which fails the test.
                for (CharSequence v : lp.getEntryValues()) Integer.parseInt(v.toString());
                assertTrue(key, Arrays.asList(lp.getEntryValues()).contains(strings.get(key)));
            }
        }
        // Loading again, now from the defaults the pages stored, must give the same values as
        // loading with nothing stored, so page defaults and loadConfig defaults agree.
        ActivityMain.loadConfig(app);
        assertEquals(byDefault, snapshotG());
    }
}
