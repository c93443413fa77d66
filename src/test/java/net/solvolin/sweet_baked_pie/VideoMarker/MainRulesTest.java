/*
 * Checks the helpers ActivityMain relies on, without building any screen. MyFile's path strings
 * and folder tests, MyMedia's extension filter driven by G.cfgAddedExt and G.cfgExcluExt, and how
 * Vid encodes, compares and titles file, content and web URIs come first. Then come how MyDb
 * stores, matches and deletes scenes and sessions, and how ActivityMain.loadConfig fills G's
 * fields from stored preferences, with defaults, fallbacks and options read back as off. Several
 * tests set G's static fields directly before calling the code that reads them.
 */
package net.solvolin.sweet_baked_pie.VideoMarker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;

/** The rules the main screen's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class MainRulesTest {

    /**
     * Real folders and files for the folder checks, deleted after each test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void myFilePaths() throws Exception {
        assertTrue(MyFile.isRootDir("/"));
        assertFalse(MyFile.isRootDir("/a/"));
        // A null or empty path becomes the root, and a slash is added only when it is missing.
        assertEquals("/", MyFile.addSlash(null));
        assertEquals("/", MyFile.addSlash(""));
        assertEquals("/a/", MyFile.addSlash("/a"));
        assertEquals("/a/", MyFile.addSlash("/a/"));
        // getParent accepts paths with or without the trailing slash and stops at the root, which
        // is its own parent; null also gives the root.
        assertEquals("/a/", MyFile.getParent("/a/b/"));
        assertEquals("/a/", MyFile.getParent("/a/b"));
        assertEquals("/", MyFile.getParent("/a/"));
        assertEquals("/", MyFile.getParent("/"));
        assertEquals("/", MyFile.getParent(null));
        // Names are joined raw, so a space stays a space.
        assertEquals("/a/b c/", MyFile.getSubDir("/a/", "b c"));
        // The default folders are public external storage folders with a slash appended.
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES) + "/", MyFile.getDefaultDir());
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS) + "/",
            MyFile.getDefaultDirByType(Environment.DIRECTORY_PODCASTS));

        File dir = tmp.newFolder("d");
        File file = tmp.newFile("f.mp4");
        // A real folder is both valid and readable. A file, a missing path, null or an empty
        // string is not a valid folder.
        assertTrue(MyFile.isValidDir(dir.getPath()) && MyFile.isReadableDir(dir.getPath()));
        assertFalse(MyFile.isValidDir(file.getPath()));
        assertFalse(MyFile.isValidDir(dir.getPath() + "/gone"));
        assertFalse(MyFile.isValidDir(null) || MyFile.isValidDir("") || MyFile.isReadableDir(""));
    }

    @Test
    public void isMediaFileUsesMimeTypeAndBothLists() {
        // Both lists are set to their defaults so the checks below start from them.
        G.cfgAddedExt = G.DEFAULT_ADDEDEXT;
        G.cfgExcluExt = G.DEFAULT_EXCLUEXT;
        assertTrue(MyMedia.isMediaFile("a.mp4"));
        // Extensions are compared without regard to case, and only the text after the last dot
        // counts, so "a.b.flv" is an flv file.
        assertTrue(MyMedia.isMediaFile("a.MKV"));
        assertTrue(MyMedia.isMediaFile("a.b.flv"));
        assertFalse(MyMedia.isMediaFile("a.txt"));
        assertFalse(MyMedia.isMediaFile("a.mp3"));
        // A name with no dot, or with nothing after the last dot, is not media, and neither is
        // null.
        assertFalse(MyMedia.isMediaFile("mp4"));
        assertFalse(MyMedia.isMediaFile("a."));
        assertFalse(MyMedia.isMediaFile(null));

        // The double space splits into {"txt", "", "XYZ"}, so the array keeps an empty entry.
        G.cfgAddedExt = "txt  XYZ".split(" ");
        G.cfgExcluExt = "mp4 xyz".split(" ");
        assertTrue(MyMedia.isMediaFile("a.TXT"));
        assertTrue(MyMedia.isMediaFile("a.xyz"));           // the added list wins
        // Excluded even when the name mixes case.
        assertFalse(MyMedia.isMediaFile("a.Mp4"));
        // webm is accepted although neither list names it.
        assertTrue(MyMedia.isMediaFile("a.webm"));
    }

    @Test
    public void vidIdentifiersAndTitles() {
        Vid file = new Vid("/m/a b/", "c#d.mp4");
        // toString gives a file URI with the space and # percent-encoded; decode gives the raw
        // path back.
        assertEquals("file:///m/a%20b/c%23d.mp4", file.toString());
        assertEquals("file:///m/a b/c#d.mp4", file.decode());
        assertEquals("c#d.mp4", file.getTitle(ctx));
        // The key basename keeps the encoding, while the title is the plain name.
        assertEquals("c%23d.mp4", file.getKeyBasename(ctx));
        // The same file compares equal whether the Vid is built from a parsed Uri, from its own
        // string or from folder and name; null counts as different.
        assertFalse(file.isDifferentFrom(new Vid(Uri.parse("file:///m/a%20b/c%23d.mp4"))));
        assertFalse(file.isDifferentFrom(new Vid(file.toString())));
        assertTrue(file.isDifferentFrom(null));
        assertEquals(R.drawable.ic_file_local, file.getIconResourceId());
        // A file URI passes all three checks, while the content URI below fails
        // canExecuteSeekable.
        assertTrue(file.isValidScheme() && file.canGetThumbnail() && file.canExecuteSeekable());

        Vid cont = new Vid(Uri.parse("content://media/external/video/media/7"));
        assertEquals("content://media/external/video/media/7", cont.toString());
        assertEquals("???", cont.getTitle(ctx));              // nothing answers the query here
        assertEquals("???", cont.getKeyBasename(ctx));
        assertEquals(R.drawable.ic_file_cloud, cont.getIconResourceId());
        assertTrue(cont.isContentScheme() && cont.canGetThumbnail() && !cont.canExecuteSeekable());

        Vid net = new Vid(Uri.parse("https://example.com/v%20x.mp4"));
        assertEquals("https://example.com/v%20x.mp4", net.toString());
        // For a web URI the title is the decoded last path segment, so v%20x.mp4 becomes "v
        // x.mp4".
        assertEquals("v x.mp4", net.getTitle(ctx));
        assertEquals(R.drawable.ic_file_net, net.getIconResourceId());
        assertTrue(net.isValidScheme() && !net.canGetThumbnail());

        Vid ftp = new Vid(Uri.parse("ftp://example.com/v.mp4"));
        // An ftp URI fails the scheme check and gets icon 0; a null Uri and an empty string make
        // invalid Vids.
        assertFalse(ftp.isValidScheme());
        assertEquals(0, ftp.getIconResourceId());
        assertFalse(new Vid((Uri) null).isValid());
        assertFalse(new Vid("").isValid());
    }

    private static MyDb.Scene scene(String uri, int a, int b) {
        MyDb.Scene s = new MyDb.Scene();
        s.vid = new Vid(uri);
        s.a = a;
        s.b = b;
        return s;
    }

    /**
     * Formats the scenes MyDb finds for a URI as "uri a-b;" in the order they are returned, so one
     * string comparison checks both content and order.
     */
    private String scenesOf(MyDb db, String uri) {
        ArrayList<MyDb.Scene> found = new ArrayList<>();
        db.getScenesByVid(ctx, found, new Vid(uri));
        StringBuilder sb = new StringBuilder();
        for (MyDb.Scene s : found) sb.append(s.vid).append(' ').append(s.a).append('-').append(s.b).append(';');
        return sb.toString();
    }

    @Test
    public void myDbMatchesScenesByFullPathOrBasename() {
        MyDb db = new MyDb(ctx);
        assertTrue(db.insertScene(scene("file:///x/a.mp4", 3000, 4000)));
        assertTrue(db.insertScene(scene("file:///x/a.mp4", 1000, 2000)));
        assertTrue(db.insertScene(scene("file:///y/a.mp4", 2000, 5000)));
        assertTrue(db.insertScene(scene("file:///x/b.mp4", 1000, 2000)));
        // Inserts with a negative a or an empty URI fail, and the lists below show those rows were
        // not stored.
        assertFalse(db.insertScene(scene("file:///x/a.mp4", -1, 2000)));
        assertFalse(db.insertScene(scene("", 1000, 2000)));

        G.cfgBasename = false;
        // With cfgBasename off only the exact URI matches, ordered by a: 1000 comes before 3000
        // although 3000 was inserted first.
        assertEquals("file:///x/a.mp4 1000-2000;file:///x/a.mp4 3000-4000;", scenesOf(db, "file:///x/a.mp4"));
        assertTrue(db.isScene(ctx, scene("file:///x/a.mp4", 1000, 2000)));
        // isScene needs the same URI and the same a and b; the 2000-5000 pair exists only under
        // /y/.
        assertFalse(db.isScene(ctx, scene("file:///x/a.mp4", 2000, 5000)));
        assertEquals("", scenesOf(db, "file:///z/a.mp4"));

        G.cfgBasename = true;
        // With cfgBasename on, any folder's a.mp4 matches, even for /z/ where nothing was stored,
        // and the three scenes sort by a: 1000, 2000, 3000.
        assertEquals("file:///x/a.mp4 1000-2000;file:///y/a.mp4 2000-5000;file:///x/a.mp4 3000-4000;",
            scenesOf(db, "file:///z/a.mp4"));
        assertTrue(db.isScene(ctx, scene("file:///z/a.mp4", 2000, 5000)));
        // Basename matching still needs the file name, and b.mp4 has no 3000-4000 scene.
        assertFalse(db.isScene(ctx, scene("file:///z/b.mp4", 3000, 4000)));

        // Only the row with that URI, a and b is deleted; the other two remain.
        db.deleteScene(scene("file:///y/a.mp4", 2000, 5000));
        assertEquals("file:///x/a.mp4 1000-2000;file:///x/a.mp4 3000-4000;", scenesOf(db, "file:///z/a.mp4"));
        // The flag is reset so the session checks below run with exact matching.
        G.cfgBasename = false;

        // one session a path, the newest replacing the older
        MyDb.Session s = new MyDb.Session();
        s.vid = new Vid("file:///x/a.mp4");
        s.current = 100;
        // Replacing twice with the same URI leaves a single session that holds the later current
        // value.
        db.replaceSession(s);
        s.current = 200;
        db.replaceSession(s);
        ArrayList<MyDb.Session> all = new ArrayList<>();
        db.getAllSessions(all);
        assertEquals(1, all.size());
        assertEquals(200, all.get(0).current);
        db.deleteSession(s);
        // Getting size 0 after a call that returned one session also shows that getAllSessions
        // empties the list it is given before filling it.
        db.getAllSessions(all);
        assertEquals(0, all.size());
        db.closeDb();
    }

    @Test
    public void loadConfigDefaults() {
        // With nothing stored, each field takes loadConfig's default.
        ActivityMain.loadConfig(ctx);
        assertTrue(G.cfgCheckExt);
        assertArrayEquals(new String[] {"flv", "mkv"}, G.cfgAddedExt);
        assertEquals(0, G.cfgExcluExt.length);
        assertFalse(G.cfg2ndFiler || G.cfgFullpath || G.cfgBasename || G.cfgUpdByIco);
        assertTrue(G.cfgRecently);
        assertEquals(-2, G.cfgThumbFil);
        assertEquals(-2, G.cfgThumbSce);
        assertEquals(-2, G.cfgThumbIco);
        assertTrue(G.cfgHideStat && !G.cfgHideNavi && !G.cfgDisSleep && !G.cfgBrightBu);
        assertEquals(5, G.cfgAftTaste);
        // An opacity setting n becomes an alpha byte of n × 0x11: the default "4" gives 0x44 over
        // black, and "5" gives 0x55 over white.
        assertEquals(0x44000000, G.cfgOpacBack);
        assertEquals(0x55ffffff, G.cfgOpacButt);
        assertFalse(G.cfgLandEnab || G.cfgLandIfLk || G.cfgLandLeft);    // the last two forced off
        assertTrue(G.cfgVolAlter && !G.cfgFadeNavi && !G.cfgVolButto && !G.cfgMuteButt && G.cfgMuteSlow);
        assertTrue(G.cfgSeekThum && !G.cfgSeekPrev && !G.cfgSeekMute && G.cfgSwipIcon);
        assertEquals(40, G.cfgSwipSens);
        assertEquals(0, G.cfgSeekMode);
        assertTrue(G.cfgEnaABRep && G.cfgABAutoOn && G.cfgABReplay);
        assertTrue(G.cfgEnaIndex && G.cfgIxReplay && !G.cfgSBAlways);
        assertTrue(G.cfgEnaHotSp && G.cfgHotRotat && !G.cfgHotRight);
        assertFalse(G.cfgMediaKey || G.cfgHeadHook || G.cfgSwapPrev || G.cfgSwapNext);
    }

    @Test
    public void loadConfigForcesDependentOptionsOffAndKeepsRanges() {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
            .putString("cfgAddedExt", "webm  ts").putString("cfgExcluExt", "avi")
            .putString("cfgThumbFil", "3").putString("cfgThumbSce", "-3").putString("cfgThumbIco", "x")
            .putString("cfgSwipSens", "0").putString("cfgSeekMode", "7").putString("cfgOpacBack", "15")
            .putBoolean("cfgRecently", false).putBoolean("cfgUpdByIco", true)
            .putBoolean("cfgLandIfLk", true).putBoolean("cfgLandLeft", true)
            .putBoolean("cfgVolAlter", false).putBoolean("cfgFadeNavi", true)
            .putBoolean("cfgSeekMute", true)
            .putBoolean("cfgEnaABRep", false).putBoolean("cfgEnaIndex", false)
            .putBoolean("cfgEnaHotSp", false).putBoolean("cfgHotRight", true)
            .putBoolean("cfgHeadHook", true).putBoolean("cfgSwapPrev", true).putBoolean("cfgSwapNext", true)
            .commit();
        ActivityMain.loadConfig(ctx);
        // The double space in "webm  ts" leaves an empty entry in the array.
        assertArrayEquals(new String[] {"webm", "", "ts"}, G.cfgAddedExt);
        assertArrayEquals(new String[] {"avi"}, G.cfgExcluExt);
        assertEquals(3, G.cfgThumbFil);
        assertEquals(-3, G.cfgThumbSce);
        // A value that is not a number falls back to the default of -2.
        assertEquals(-2, G.cfgThumbIco);
        // A sensitivity of 0 is raised to 1, and a seek mode of 7 reads back as 0.
        assertEquals(1, G.cfgSwipSens);
        assertEquals(0, G.cfgSeekMode);
        // Opacity 15 gives 15 × 0x11 = 0xff, fully opaque black.
        assertEquals(0xff000000, G.cfgOpacBack);
        assertFalse(G.cfgRecently || G.cfgUpdByIco);
        // Each of these was stored as true, yet it reads false.
        assertFalse(G.cfgLandIfLk || G.cfgLandLeft || G.cfgFadeNavi || G.cfgSeekMute);
        // cfgABAutoOn, cfgABReplay, cfgIxReplay and cfgHotRotat are true by default, but they read
        // false here, where cfgEnaABRep, cfgEnaIndex and cfgEnaHotSp are stored false.
        assertFalse(G.cfgABAutoOn || G.cfgABReplay || G.cfgIxReplay || G.cfgHotRotat || G.cfgHotRight);
        assertFalse(G.cfgHeadHook || G.cfgSwapPrev || G.cfgSwapNext);
    }
}
