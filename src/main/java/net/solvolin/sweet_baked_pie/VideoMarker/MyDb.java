/*
 * Wraps the SQLite file hist.db, which has two tables. "sessions" is keyed by fullpath and holds
 * one row per video, refreshed with a timestamp on each save. "marks" holds fullpath with an a/b
 * pair and has no key. The constructor opens the file and creates the tables; closeDb ends use of
 * the object. Reads fill caller-owned lists of the serializable Session and Scene records, newest
 * first or ordered by a then b, and skip rows whose Vid is not valid. When G.cfgBasename is set,
 * scene lookups match by path suffix instead of the exact path.
 */
package net.solvolin.sweet_baked_pie.VideoMarker;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;
import java.util.ArrayList;

public class MyDb {

    // データベースファイル
    static final String DB_FILE   = "hist.db";
    // テーブル名
    static final String SESSIONS  = "sessions";
    static final String SCENES    = "marks";

    // メンバ変数
    private SQLiteDatabase db = null;

    // コンストラクタ
    public MyDb(Context context) {
        debug("MyDb");
        try {
            // If opening fails, db stays null and no tables are created.
            db = context.openOrCreateDatabase(DB_FILE, Context.MODE_PRIVATE, null);
        } catch (Exception e) {
            debug(e.getMessage());
            return;
        }

        // CREATE TABLE SESSIONS
        String sql = "CREATE TABLE IF NOT EXISTS " + SESSIONS + " ("
            + "fullpath TEXT PRIMARY KEY"
            + ",ab INTEGER,a INTEGER,b INTEGER,c1 INTEGER,c2 INTEGER,c3 INTEGER,current INTEGER"
            + ",timestamp INTEGER)";
        db.execSQL(sql);

        // CREATE TABLE MARKS
        sql = "CREATE TABLE IF NOT EXISTS " + SCENES + " ("
            + "fullpath TEXT,a INTEGER,b INTEGER)";
        db.execSQL(sql);

    }

    // データベースを閉じる
    public void closeDb() {
        debug("MyDb.closeDb");
        db.close();
    }





    // セッションを記録する
    public void replaceSession(Session session) {
        debug("replaceSession");

        // 引数をチェック
        if (session == null || session.isValid() == false) {
            return;
        }

        // タイムスタンプを取る
        int timestamp = (int)(System.currentTimeMillis() / 1000);

        // データを詰める
        final ContentValues cv = new ContentValues();
        cv.put("fullpath", session.vid.toString());
        cv.put("ab", session.ab ? 1 : 0);
        cv.put("a", session.a);
        cv.put("b", session.b);
        cv.put("c1", session.c1);
        cv.put("c2", session.c2);
        cv.put("c3", session.c3);
        cv.put("current", session.current);
        cv.put("timestamp", timestamp);

        // データを追加する
        if (db.replace(SESSIONS, null, cv) == -1) {
            debug("*** replace NG");
        }
    }

    // セッションを削除する
    public void deleteSession(Session session) {
        debug("deleteSession");

        // 引数をチェック
        if (session == null || session.isValid() == false) return;

        // 削除する
        String where = "fullpath = ?";
        String[] args = new String[] {session.vid.toString()};
        int cnt = db.delete(SESSIONS, where, args);
        // A count other than 1, such as 0 when the path was never saved, is only logged.
        if (cnt != 1) debug("*** cnt=" + cnt);
    }

    // セッションを全部取得する
    public void getAllSessions(ArrayList<Session> arrayList) {
        debug("getAllSessions");

        // 取り出す
        String[] cols  = new String[] { "fullpath" , "ab", "a", "b", "c1", "c2", "c3", "current" };
        String where = null;
        String[] args  = null;
        String groupby = null;
        String having  = null;
        String orderby = "timestamp DESC";
        // カーソルオープン
        Cursor cs = db.query(SESSIONS, cols, where, args, groupby, having, orderby);
        int row_num = cs.getCount();
        debug("row_num=" + row_num);
 
        // 詰める
        Session session;
        // The caller's list is emptied and reused. Rows with an invalid Vid are skipped, so the
        // list can hold fewer items than row_num.
        arrayList.clear();
        // On an empty cursor, row_num is 0 and the loop does not run.
        cs.moveToFirst();
        for (int i=0; i < row_num; i++) {
            Vid vid = new Vid(cs.getString(0));
            if (vid.isValid()) {
                session = new Session();
                session.vid = vid;
                session.ab = cs.getInt(1) != 0;
                session.a  = cs.getInt(2);
                session.b  = cs.getInt(3);
                session.c1 = cs.getInt(4);
                session.c2 = cs.getInt(5);
                session.c3 = cs.getInt(6);
                session.current = cs.getInt(7);
                arrayList.add(session);
            }
            cs.moveToNext();
        }
        // カーソルクローズ
        cs.close();
    }

    /*---- シーン ----------------------------------------------------------*/

    // シーンを挿入する
    public boolean insertScene(Scene scene) {
        debug("insertScene");

        // 引数をチェック
        if (scene == null || scene.isValid() == false || scene.a < 0 || scene.b < 0) return false;

        // データを詰める
        final ContentValues cv = new ContentValues();
        cv.put("fullpath", scene.vid.toString());
        cv.put("a", scene.a);
        cv.put("b", scene.b);

        // データを追加する
        if (db.insert(SCENES, null, cv) == -1) {
            debug("*** insert NG");
            return false;
        }
        return true;
    }

    // シーンを削除する
    public void deleteScene(Scene scene) {
        debug("deleteScene");

        // 引数をチェック
        if (scene == null || scene.isValid() == false || scene.a < 0 || scene.b < 0) return;

        // 削除する
        String where = "fullpath = ? and a = ? and b = ?";
        String[] args = new String[] {
            scene.vid.toString(), String.valueOf(scene.a), String.valueOf(scene.b)};
        // Every matching row is deleted; duplicates make cnt greater than 1, which is only logged.
        int cnt = db.delete(SCENES, where, args);
        if (cnt != 1) debug("*** cnt=" + cnt);
    }

    // 同名シーンを全部取得する
    public void getScenesByVid(Context context, ArrayList<Scene> arrayList, Vid vidTarget) {
        debug("getScenesByVid");
        // The list is cleared before the argument check, so an invalid target returns an empty
        // list.
        arrayList.clear();

        // 引数をチェック
        if (vidTarget == null || vidTarget.isValid() == false) return;

        // 同名のキーを作る
        int len;
        String where;
        String[] args;
        // substr(fullpath, -len) takes the last len characters. For a 9-character key, any stored
        // path whose last 9 characters equal the key matches, whatever directory it is in. A null
        // or empty key returns with an empty list.
        if (G.cfgBasename) {
            String basename = vidTarget.getKeyBasename(context);
            if (basename == null || (len = basename.length()) == 0) return;
            // A content-scheme target also matches its own exact string, in addition to the suffix
            // match.
            if (vidTarget.isContentScheme()) {
                where = "fullpath = ? or substr(fullpath,?) = ?";
                args = new String[] { vidTarget.toString(), String.valueOf(-len), basename };
            } else {
                where = "substr(fullpath,?) = ?";
                args = new String[] { String.valueOf(-len), basename };
            }
        } else {
            where = "fullpath = ?";
            args  = new String[] { vidTarget.toString() };
        }

        // 取り出す
        String[] cols  = new String[] { "fullpath" , "a", "b" };
        String groupby = null;
        String having  = null;
        // Scenes come back ascending by a, then by b.
        String orderby = "a, b";
        // カーソルオープン
        Cursor cs = db.query(SCENES, cols, where, args, groupby, having, orderby);
        int row_num = cs.getCount();
        debug("row_num=" + row_num);

        // 詰める
        Scene scene;
        cs.moveToFirst();
        for (int i=0; i < row_num; i++) {
            Vid vid = new Vid(cs.getString(0));
            if (vid.isValid()) {
                scene = new Scene();
                scene.vid = vid;
                scene.a  = cs.getInt(1);
                scene.b  = cs.getInt(2);
                arrayList.add(scene);
            }
            cs.moveToNext();
        }
        // カーソルクローズ
        cs.close();
    }

    // 同名シーンが記録されているか判定する
    public boolean isScene(Context context, Scene scene) {
        // データがあれば真
        debug("isScene");

        // 同名のキーを作る
        int len;
        String where;
        String[] args;
        if (G.cfgBasename) {
            // Unlike the other methods, this reads scene.vid without a null check, so the caller
            // must pass a Scene with a non-null vid.
            String basename = scene.vid.getKeyBasename(context);
            if (basename == null || (len = basename.length()) == 0) return false;
            if (scene.vid.isContentScheme()) {
                where = "(fullpath = ? or substr(fullpath,?) = ?) and a = ? and b = ?";
                args = new String[] {
                    scene.vid.toString()
                    , String.valueOf(-len), basename
                    , String.valueOf(scene.a), String.valueOf(scene.b) };
            } else {
                where = "substr(fullpath,?) = ? and a = ? and b = ?";
                args = new String[] {
                    String.valueOf(-len), basename
                    , String.valueOf(scene.a), String.valueOf(scene.b) };
            }
        } else {
            where = "fullpath = ? and a = ? and b = ?";
            args = new String[] {
                scene.vid.toString(), String.valueOf(scene.a), String.valueOf(scene.b)};
        }

        // 取り出す
        String[] cols = null;
        String groupby = null;
        String having  = null;
        String orderby = null;
        // Only whether a row exists matters, so one row is enough.
        String limit  = "1"; // 第１要素のみ
        // カーソルオープン
        Cursor cs = db.query(SCENES, cols, where, args, groupby, having, orderby, limit);
        int row_num = cs.getCount();
        debug("row_num=" + row_num);
        // カーソルクローズ
        cs.close();

        return (row_num > 0);
    }

    /*-------------------------------------------------------------------*/

    // セッション構造体
    public static class Session implements Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * The int fields start at -1 and current starts at 0. Only Scene positions are checked for
         * negatives, and that check is in insertScene; sessions are stored as given.
         */
        public Vid vid = null;
        public boolean ab= false;
        public int a = -1;
        public int b = -1;
        public int c1= -1;
        public int c2= -1;
        public int c3= -1;
        public int current = 0;

        // 正当かどうか判定する
        public boolean isValid() {
            return vid == null ? false : vid.isValid();
        }

        // 内容が異なるかを判定する
        public boolean isDifferentFrom(Session target) {
            // This side's vid must be non-null because its method is called directly. A null
            // target always counts as different.
            return target == null || vid.isDifferentFrom(target.vid)
                || ab != target.ab
                || a != target.a
                || b != target.b
                || c1!= target.c1
                || c2!= target.c2
                || c3!= target.c3
                || current != target.current;
        }
    }

    // シーン構造体
    public static class Scene implements Serializable {
        private static final long serialVersionUID = 1L;

        public Vid vid = null;
        public int a = -1;
        public int b = -1;

        // 正当かどうか判定する
        public boolean isValid() {
            return vid == null ? false : vid.isValid();
        }

        // 内容が異なるかを判定する
        public boolean isDifferentFrom(Scene target) {
            // 真=違う
            return target == null || vid.isDifferentFrom(target.vid)
                || a != target.a
                || b != target.b;
        }
    }

    /*-------------------------------------------------------------------*/

    private void debug(String s) {
    }
}
