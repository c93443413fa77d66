/*
 * Holds one video identifier as a string, normalized when it is built from a file-style Uri, and
 * answers questions about it from its scheme prefix. The answers cover validity, thumbnail and
 * seek support, and which icon to show. For content identifiers, getKeyBasename and getTitle ask
 * the ContentResolver for a name; for other schemes they cut the last path segment from the
 * string. getKeyBasename returns an encoded form suited to use as a key, while getTitle returns a
 * decoded form for display. takePersistablePermission keeps read access to a content identifier
 * across restarts. The object is Serializable and immutable once built.
 */
package net.solvolin.sweet_baked_pie.VideoMarker;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import java.io.Serializable;

/*
 *  ビデオ識別クラス
 */
public class Vid implements Serializable {
	private static final long serialVersionUID = 1;
	private static final String SCHEME_CONT = "content://";
	private static final String SCHEME_FILE = "file://";
	private static final String SCHEME_HTTP = "http://";
	private static final String SCHEME_SSL_ = "https://";
	private static final String ALLOW_CHARS = ":/";						
	private static final String INVALID = "";
	private static final String UNKNOWN = "???";
	private final String uriString;		//!< 識別子文字列

	/**
	 *  識別子構築
	 */
	public Vid(Uri uri) {
		if(uri == null) {
			uriString = INVALID;
		} else {
			String str = uri.toString();			// NULL不可
			// Network addresses stay as given, so their query separators and escapes survive.
			if(str.startsWith(SCHEME_CONT) || str.startsWith(SCHEME_HTTP) || str.startsWith(SCHEME_SSL_)) {
				uriString = str;
			} else {
				// Decoding and then re-encoding, with ':' and '/' kept literal, gives one spelling
				// per path. A name written as a b.mp4 or as a%20b.mp4 is stored as a%20b.mp4
				// either way, so equal paths compare equal.
				uriString = Uri.encode(Uri.decode(str),ALLOW_CHARS);
			}
		}
	}

	/**
	 *  識別子構築 (内部用)
	 */
	public Vid(String str) {
		// Null or zero-length input maps to INVALID, so isValid reports false for it.
		if(str==null || str.length()==0) {
			uriString=INVALID;
		} else {
			uriString=str;					// 正規化しない
		}
	}

	/**
	 *  識別子構築 (ファイル用)
	 */
	public Vid(String path,String name) {
		uriString = SCHEME_FILE+Uri.encode(path+name,ALLOW_CHARS);
	}

	/**
	 *  識別子を文字列表現
	 */
	@Override
	public String toString() {
		return uriString;
	}

	/**
	 *  URIエンコード中のUTF-8バイト列をデコードする
	 */
	public String decode() {
		return Uri.decode(uriString);
	}

	/**
	 *  URIクラスへ変換
	 */
	public Uri toUri() {
		return Uri.parse(uriString);
	}

	/**
	 *  識別子を比較
	 */
	public boolean isDifferentFrom(Vid other) {
		// A null other counts as different. Equality is an exact string comparison, so a
		// normalized Uri-built Vid and an unnormalized String-built Vid for the same file can
		// differ.
		return other==null || !uriString.equals(other.uriString);
	}

	/**
	 *  有効な識別子か？
	 */
	public boolean isValid() {
		return !uriString.equals(INVALID);
	}

	/**
	 *  スキームは正しいかチェックする
	 */
	public boolean isValidScheme() {
		return uriString.startsWith(SCHEME_FILE) || uriString.startsWith(SCHEME_CONT) || uriString.startsWith(SCHEME_HTTP) || uriString.startsWith(SCHEME_SSL_);
	}

	/**
	 *  コンテントスキームか？
	 */
	public boolean isContentScheme() {
		return uriString.startsWith(SCHEME_CONT);
	}

	/**
	 *  シークが安定して使用可能か？
	 */
	public boolean canExecuteSeekable() {
		return uriString.startsWith(SCHEME_FILE);
	}

	/**
	 *  サムネイルが表示できるか？
	 */
	public boolean canGetThumbnail() {
		return uriString.startsWith(SCHEME_FILE) || uriString.startsWith(SCHEME_CONT);
	}

	/**
	 *  メディアのアイコンリソースを得る
	 */
	public int getIconResourceId() {
		int ret = R.drawable.ic_file_net;
		if(uriString.startsWith(SCHEME_FILE)) {
			ret = R.drawable.ic_file_local;
		} else if(uriString.startsWith(SCHEME_CONT)) {
			ret = R.drawable.ic_file_cloud;
		} else if(uriString.startsWith(SCHEME_HTTP) || uriString.startsWith(SCHEME_SSL_)) {
			// R.drawable.ic_file_net
		} else {
			// Any other scheme yields 0, which means no icon.
			ret = 0;						// 不明時
		}
		return ret;
	}

	/**
	 *  ディレクトリ情報を含まないベースネーム
	 *  戻り値は文字列キーとして利用可能な識別子
	 */
	public String getKeyBasename(Context context) {
		String ret = null;
		if(uriString.startsWith(SCHEME_CONT)) {
			Uri uri = Uri.parse(uriString);
			// Passing true makes queryTitle prefer _display_name over title.
			ret = queryTitle(context,uri,true);
			if(ret==null || ret.length()==0) {
				ret = UNKNOWN;
			} else {
				// Encoding with the same kept characters as the constructors gives content keys
				// the same escaped form as file keys. A missing name gives UNKNOWN, so all such
				// videos share one key.
				ret = Uri.encode(ret,ALLOW_CHARS);
			}
		} else {
			// The stored form is still encoded here, so an identifier ending in /sdcard/a%20b.mp4
			// gives a%20b.mp4. With no '/', the whole string is the key.
			int s = uriString.lastIndexOf('/');
			if(s < 0) {
				ret = uriString;
			} else {
				ret = uriString.substring(s+1);
			}
		}
		return ret;
	}

	/**
	 *  ディレクトリを含まない表示用名前
	 *  戻り値はデコードした表示用識別子
	 */
	public String getTitle(Context context) {
		String ret = null;
		if(uriString.startsWith(SCHEME_CONT)) {
			Uri uri = Uri.parse(uriString);
			ret = queryTitle(context,uri,false);		// titleの優先度を上げる 
			if(ret==null || ret.length()==0) {
				ret = UNKNOWN;
			}
		} else {
			// The string is decoded before splitting, so that identifier shows as a b.mp4. An
			// escaped %2F decodes to '/' and is then cut as a separator.
			ret = Uri.decode(uriString);
			int s = ret.lastIndexOf('/');
			if(s >= 0) {
				ret = ret.substring(s+1);
			}
		}
		return ret;
	}

	/**
	 *  DBからタイトルを得る
	 *  first が真なら表示名を、偽ならタイトルを優先する
	 */
	private String queryTitle(Context context,Uri uri_, boolean first) {
		String ret=null;
		ContentResolver contentResolver = context.getContentResolver();
		// queryTitle reads these columns by index, so the order matters: 0 is title and 1 is
		// _display_name.
		final String[] projection = {
				"title", "_display_name"
		};
		Cursor cursor;
		try {
			// Any exception from the provider, such as a SecurityException when access is not
			// granted, returns null, and the callers then fall back to UNKNOWN.
			cursor = contentResolver.query(uri_,projection,null,null,null);
		} catch(SecurityException e) {
			return ret;
		} catch(Exception e) {
			return ret;
		}
		if(cursor != null) {
			if(cursor.moveToFirst()) {
				// When first is true, index 1 (_display_name) is read first. A null or empty value
				// falls back to the other column through 1-index0.
				int index0 = first?1:0;
				ret = cursor.getString(index0);
				if(ret==null || ret.length()==0) {
					ret = cursor.getString(1-index0);
				}
			}
			cursor.close();
			cursor = null;
		}
		return ret;
	}

	/**
	 *  永続使用権設定
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public boolean takePersistablePermission(Context context) {
		boolean isSuccess = true;
		// Only content identifiers on KITKAT or later get a grant; every other case reports
		// success without doing anything.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && uriString.startsWith(SCHEME_CONT)) {
			final Uri uri = Uri.parse(uriString);
			// Only read access is persisted.
			final int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION;
			ContentResolver contentResolver = context.getContentResolver();
			try {
				contentResolver.takePersistableUriPermission(uri, takeFlags);
			} catch(SecurityException e) {
				isSuccess = false;
			} catch(Exception e) {
				isSuccess = false;
			}
		}
		return isSuccess;
	}

}
