/*
 * Provides static path helpers that work on plain strings. Directories are written with a trailing
 * '/', and a null or empty path is treated as the root "/" by addSlash and getParent.
 */
package net.solvolin.sweet_baked_pie.VideoMarker;

import android.os.Environment;

import java.io.File;

public class MyFile {

    // ルートディレクトリか判定する
    public static boolean isRootDir(String path) {
        return "/".equals(path);
    }

    // ディレクトリか判定する
    public static boolean isValidDir(String path) {
        if (path == null || path.length() == 0) return false;

        File file = new File(path);
        return file.isDirectory();
    }

    // ディレクトリが読めるか判定する
    public static boolean isReadableDir(String path) {
        if (path == null || path.length() == 0) return false;

        File file = new File(path);
        // This checks only read permission, not that the path is a directory; isValidDir covers
        // that.
        return file.canRead();
    }

    // スラッシュを追加する
    public static String addSlash(String path) {
        // nullや空文字列はルートとする
        if (path == null) {
            return "/";
        }

        int len = path.length();
        if (len == 0) {
            return "/";
        }
        if (path.charAt(len-1) == '/') {
            return path;
        }
        return path + "/";
    }

    // デフォルトのマウント地点を返す
    public static String getDefaultDir() {

        // It falls back to the external storage root, and then to "/", so the result is never
        // null.
        File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        if (path == null) {
            path = Environment.getExternalStorageDirectory();
            if (path == null) return "/";
        }
        return addSlash(path.getAbsolutePath());
    }

    // 種類別のデフォルトディレクトリを返す
    public static String getDefaultDirByType(String dirType) {

        File path = Environment.getExternalStoragePublicDirectory(dirType);
        if (path == null) return null;
        String s = path.getAbsolutePath();
        // nullや空文字列は無効とする
        if (s == null || s.length() == 0) return null;
        if (s.charAt(s.length()-1) != '/') s += "/";
        return s;
    }

    // 親ディレクトリを返す
    public static String getParent(String path) {

        if (path == null) {
            return "/";
        }

        int len = path.length();
        if (len == 0) {
            return "/";
        }
        if (path.equals("/")) {
            return "/";
        }

        // 末尾のスラッシュを除いて区切りを探す
        int idx;
        // A trailing slash is skipped before searching. For example, "/a/b/" finds the '/' at
        // index 2 and returns "/a/", "/a/b" also returns "/a/", and "/a/" returns "/".
        if (path.charAt(len-1) == '/') {
            idx = path.lastIndexOf('/', len-1-1);
        } else {
            idx = path.lastIndexOf('/');
        }
        return path.substring(0, idx) + "/";
    }

    // サブディレクトリを返す
    public static String getSubDir(String path, String name) {
        // path must already end with '/', for example after addSlash: "/a/" with "b" gives
        // "/a/b/".
        return path + name + "/";
    }
}
