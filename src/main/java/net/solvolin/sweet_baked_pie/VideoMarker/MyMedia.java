/*
 * Provides media helpers. isMediaFile decides whether a filename is a video by its last extension:
 * it checks the configured added list, then the excluded list, then whether the platform MIME map
 * gives a "video/" type. createVideoThumbnail pulls one frame from a video, and
 * reduceAndCropCenter turns any bitmap into a centered square, so the two can be chained to make
 * thumbnails. createImageView makes a full-size, unscaled image view.
 */
package net.solvolin.sweet_baked_pie.VideoMarker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;

import java.util.Locale;

public class MyMedia {

    // 画像のスケール
    static final Paint paintScale = new Paint(Paint.FILTER_BITMAP_FLAG);

    // メディアファイルかを返す
    public static boolean isMediaFile(String filename) {

        // 必須条件
        if (filename == null) return false;
        // ドットがない
        int dot = filename.lastIndexOf('.');
        if (dot < 0) return false;
        // 拡張子がない
        String ext = filename.substring(dot+1, filename.length());
        if (ext == null) return false;
        int extLen = ext.length();
        if (extLen == 0) return false;

        // 追加拡張子を有効にする
        for (String add : G.cfgAddedExt) {
            if (add.length() != 0 && ext.equalsIgnoreCase(add)) return true;
        }
        // 除外拡張子を除外する
        for (String exc : G.cfgExcluExt) {
            if (exc.length() != 0 && ext.equalsIgnoreCase(exc)) return false;
        }

        // MIMEタイプを引く
        MimeTypeMap mtm = MimeTypeMap.getSingleton();
        // Lowercasing with Locale.US keeps the lookup key independent of the device language,
        // which matters for letters like 'I' in some locales.
        String mime = mtm.getMimeTypeFromExtension(ext.toLowerCase(Locale.US));
        if (mime == null) return false;
        int mimeLen = mime.length();
        if (mimeLen == 0) return false;
        // 前方一致する
        return mime.startsWith("video/");
    }

    // イメージビューを生成する
    public static ImageView createImageView(Context context) {
        // 親は画面全体
        final ViewGroup.LayoutParams vlp = new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // イメージビュー
        ImageView iv = new ImageView(context);
        iv.setLayoutParams(vlp);
        iv.setScaleType(ImageView.ScaleType.CENTER);
        return iv;
    }

    // サムネイル関数: 動画からフレームを抜く
    public static Bitmap createVideoThumbnail(Context context, Uri uri, long timeUs) {

        MediaMetadataRetriever mmr = null;
        try {
            mmr = new MediaMetadataRetriever();
            mmr.setDataSource(context, uri);
            // timeUs is in microseconds. Any exception while opening or reading returns null, and
            // the retriever is released in every case.
            return mmr.getFrameAtTime(timeUs);
        } catch (Exception e) {
            return null;
        } finally {
            if (mmr != null) try { mmr.release(); } catch (Exception e) {}
        }
    }

    // サムネイルを切り出す
    public static Bitmap reduceAndCropCenter(Bitmap bmpSrc, int widthPx) {

        // 結果画像
        Bitmap bmp = null;

        // サムネイルを縮小してCanvasに貼り付ける
        if (bmpSrc != null) {

            // 縦横の小さい方で割り算
            int w = bmpSrc.getWidth();
            int h = bmpSrc.getHeight();
            int min = Math.min(w, h);
            if (min > 0) {

                // 拡大縮小率を計算
                float scale = (float)widthPx / min;
                // 縦横の不足分を計算
                float tx = (widthPx - w * scale) / 2;
                float ty = (widthPx - h * scale) / 2;

                // RGB_565 has no alpha channel, so any transparent areas of the source are drawn
                // as opaque.
                bmp = Bitmap.createBitmap(widthPx, widthPx, Bitmap.Config.RGB_565);
                // キャンバスを生成
                Canvas canvas = new Canvas(bmp);
                // サムネイルを詰める
                canvas.translate(tx, ty);
                canvas.scale(scale, scale);
                canvas.drawBitmap(bmpSrc, 0, 0, paintScale);
            }
        }
        // The result is null when bmpSrc is null or either side is zero.
        return bmp;
    }
}
