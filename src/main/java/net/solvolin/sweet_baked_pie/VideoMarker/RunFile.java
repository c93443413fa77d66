/*
 * Lists a directory in a ListView and hands item clicks, long clicks and radio changes to
 * listeners the caller registers. The public update methods (labels, directory switch, redraw,
 * clear) never touch views directly. Instead they post Runnables to a Handler created in the
 * constructor, so the work runs in posting order on that thread's looper. RedrawDirectory builds a
 * fresh item list: a parent entry first, then sorted directories, then sorted files. It swaps that
 * list into MyAdapter only when it differs from the current one. getView moves each Item's own
 * ImageView into the row and asks ThreadThumb for file thumbnails, and the thumbnail requests are
 * cancelled when rows are recycled or the list is emptied.
 */
package net.solvolin.sweet_baked_pie.VideoMarker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * ファイル表示の制御
 * 所定のディレクトルをファイルリストとして表示し、タッチされたらコールバックする
 */
@SuppressWarnings("UnusedParameters")
public class RunFile {


    // データ
    private Activity activity = null;           // 呼び出し元アクティビティ
    /**
     * The two colours are applied by SwitchCurrentDirectory to mark the selected library radio as
     * active and the other as standby.
     */
    private int colorAct = 0;                   // ラジオボタン用アクティブな時の文字色
    private int colorSby = 0;                   // ラジオボタン用スタンバイの時の文字色
    private TextView textViewDir = null;        // ファイル情報のディレクトル指示
    private RadioGroup radioGroupDir = null;    // ファイル情報のラジオボタングループ
    private RadioButton radioDir0 = null;       // ファイル情報の Library0 指示
    private RadioButton radioDir1 = null;       // ファイル情報の Library1 指示
    /**
     * The home layout and its note replace the list when RedrawDirectory finds the directory
     * missing or unreadable.
     */
    private LinearLayout linearLayoutHome = null;
    private TextView textViewNote = null;
    private MyAdapter adapter = null;           // リストアダプター
    private ListView listView = null;           // リストビュー
    /**
     * Bound to the looper of the thread that ran the constructor; every posted Runnable runs
     * there.
     */
    private Handler handlerUI = null;           // ユーザーインターフェースハンドラー
    /**
     * Shared by getView, which queues requests, and by Clear and RedrawDirectory, which cancel all
     * of them.
     */
    private ThreadThumb threadThumb = null;     // サムネイル作成スレッド


    /**
     * コンストラクター
     * <p/>
     * @param context この Activity で inflate したこと前提
     */
    public RunFile(Context context) {
        debug("RunFile");
        // The context must really be an Activity, or this cast throws ClassCastException.
        activity = (Activity)context;

        // ラジオボタン表示用の色をセット
        colorAct = MyUty.getColor(context, R.color.dir_act);
        colorSby = MyUty.getColor(context, R.color.dir_sby);

        textViewDir = (TextView)activity.findViewById(R.id.textViewDir);
        radioGroupDir = (RadioGroup)activity.findViewById(R.id.radioGroupDir);
        radioDir0 = (RadioButton)activity.findViewById(R.id.radioDir0);
        radioDir1 = (RadioButton)activity.findViewById(R.id.radioDir1);
        linearLayoutHome = (LinearLayout)activity.findViewById(R.id.linearLayoutHome);
        textViewNote = (TextView)activity.findViewById(R.id.textViewNote);

        // SDK 23 未満では権限ボタンを隠す
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Hidden only below API 23; from 23 up the button keeps the visibility the layout
            // gives it.
            ImageButton imageButtonPerm = (ImageButton)activity.findViewById(R.id.imageButtonPerm);
            imageButtonPerm.setVisibility(View.GONE);
        }

        adapter = new MyAdapter(context);
        listView = (ListView)activity.findViewById(R.id.listViewFile);
        listView.setAdapter(adapter);

        handlerUI = new Handler();
        threadThumb = new ThreadThumb(context, "ThreadThumbFile");
    }


    /**
     * ListView のアイテムのタッチイベントの登録
     * 登録しないとイベントは届かない
     *
     * @param itemHdr アイテムのクリックイベントのリスナー
     * @param itemLongHdr アイテムのロングクリックイベントのリスナー
     */
    public void setItemListener(AdapterView.OnItemClickListener itemHdr, AdapterView.OnItemLongClickListener itemLongHdr) {
        listView.setOnItemClickListener(itemHdr);
        listView.setOnItemLongClickListener(itemLongHdr);
    }

    /**
     * RadioGroup のクリックイベントの登録
     * 登録しないとイベントは届かない
     *
     * @param radioHdr ラジオのクリックイベントのリスナー
     */
    public void setRadioListener(RadioGroup.OnCheckedChangeListener radioHdr) {
        radioGroupDir.setOnCheckedChangeListener(radioHdr);
    }

    /**
     * ListViewのアイテムを Item 形式で得る
     *
     * @param pos アイテムの位置
     * @return Item オブジェクト
     */
    public Item getItem(int pos) {
        // pos must be below getCount(); row 0 may be the parent entry, whose name is null.
        return (Item)adapter.getItem(pos);
    }

    /**
     * ディレクトル表示をセット
     *
     * @param no 0=一つ目のディレクトル 1=二つ目のディレクトル それ以外=通常のディレクトル
     * @param str 表示するディレクトル名
     */
    public void setDirectoryLabel(int no, String str) {
        // Posted rather than run directly, so the label changes later, in order with the other
        // posted Runnables.
        Runnable runnable = new SetDirectoryLabel(no, str);
        handlerUI.post(runnable);
    }
    /**
     * カレント ディレクトル表示を切り替える
     *
     * @param no 0=一つ目のディレクトル 1=二つ目のディレクトル それ以外=通常のディレクトル
     */
    public void switchCurrentDirectory(int no) {
        Runnable runnable = new SwitchCurrentDirectory(no);
        handlerUI.post(runnable);
    }

    /**
     * ディレクトルを再描画する
     *
     * @param dirNow フルパス形式のディレクトル
     */
    public void redrawDirectory(String dirNow) {
        Runnable runnable = new RedrawDirectory(dirNow);
        handlerUI.post(runnable);
    }

    /**
     * ListViewのリセット
     */
    public void clear() {
        Runnable runnable = new Clear();
        handlerUI.post(runnable);
    }
    /**
     * The adapter is detached while it is emptied. Thumbnail requests are cancelled before
     * adapter.clear() recycles the item bitmaps.
     */
    private class Clear implements Runnable {
        @Override
        public void run() {
            listView.setAdapter(null);              // 一旦 adapter をリセットする
            threadThumb.removeRequest();            // サムネイルのリクエストもキャンセルする
            adapter.clear();                        // すべてのアイテムをクリア
            listView.setAdapter(adapter);           // adapter を再登録する
            listView.invalidate();
        }
    }


    private void debug(String msg)
    {
    }

    // ListViewのアイテムオブジェクトの箱
    public class Item {

        // データ
        public int icon = 0;        // 表示するアイコンのリソースID
        /**
         * The containing directory, not the full path; getView joins it with name through Vid.
         */
        public String path = null;  // 所属するディレクトルのパス
        public String name = null;  // 表示する名前
        /**
         * Created by MyAdapter.replace and reset to null by MyAdapter.clear; its tag holds the
         * thumbnail Bitmap once one has been set.
         */
        public ImageView imageView = null;  // サムネイル画像

        public Item(int icon, String path, String name) {
            this.icon = icon;
            this.path = path;
            this.name = name;
            this.imageView = null;      // イメージはあとで作られる
        }

        /**
         * target must not be null. TextUtils.equals treats two nulls as equal, so two parent
         * entries (name null) for the same directory match; imageView is ignored.
         */
        public boolean isDifferentFrom(Item target)
        {
            boolean result = false;

            // アイテムはサムネイルを除き完全一致を求める
            if( icon != target.icon
                    || ! TextUtils.equals(path, target.path)
                    || ! TextUtils.equals(name, target.name)
            ){
                result = true;
            }
            return result;
        }

    }

    // ListViewのアダプター
    private class MyAdapter extends BaseAdapter {

        // データ
        private LayoutInflater infl = null;
        private ArrayList<Item> arrayList = null;

        // コンストラクター
        public MyAdapter(Context context) {
            infl = LayoutInflater.from(context);
            arrayList = new ArrayList<Item>();
        }


        /**
         * Lists of different sizes differ at once (3 items vs 4 gives true). Lists of equal size
         * are compared index by index, so the same entries in another order also count as
         * different.
         */
        public boolean isDifferentFrom(ArrayList<Item> target)
        {
            boolean result = false;
            if( arrayList.size() == target.size() ){        // 完全比較
                for(int i = 0; i < arrayList.size(); i++) {
                    Item thItem = arrayList.get(i);
                    Item taItem = target.get(i);
                    if( thItem.isDifferentFrom(taItem) ){
                        result = true;
                        break;
                    }
                }
            }
            else {
                result = true;
            }
            return result;
        }


        /**
         * For each item, the drawable is cleared before the Bitmap kept in the tag is recycled, so
         * the view no longer shows a bitmap that is about to be freed.
         */
        public void clear()
        {
            for(Item item: arrayList){
                if(item.imageView != null){
                    item.imageView.setImageDrawable(null);
                    Bitmap bmp = (Bitmap)item.imageView.getTag();
                    if(bmp != null){
                        item.imageView.setTag(null);
                        bmp.recycle();
                    }
                    item.imageView = null;
                }
            }
            arrayList.clear();
        }

        /**
         * The caller's list is adopted as the adapter's list, not copied. Each item gets a new
         * ImageView showing its icon until a thumbnail arrives.
         */
        public void replace(ArrayList<Item> items)
        {
            clear();
            arrayList = null;
            for(Item item: items){
                item.imageView = MyMedia.createImageView(activity);
                item.imageView.setImageResource(item.icon);
            }
            arrayList = items;
        }

        @Override
        public int getCount() {
            return arrayList.size();
        }

        @Override
        public Object getItem(int position) {
            return arrayList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are just positions, so they change whenever the list is replaced.
            return position;
        }


        @Override
        @SuppressLint("InflateParams")
        public View getView(int pos, View view, ViewGroup viewGroup) {

            // A recycled row first loses its old ImageView and any thumbnail request still pending
            // for the item it showed before.
            debug("getView pos="+pos);

            // ビュー作成
            if (view == null) {
                view = infl.inflate(R.layout.list_item, null);
                Holder holder = new Holder();
                holder.fl = (FrameLayout)view.findViewById(R.id.frameLayoutList);
                holder.tv = (TextView)view.findViewById(R.id.textViewList);
                holder.thumb = null;
                view.setTag(holder);
            }
            else {
                Holder holder = (Holder)view.getTag();
                holder.fl.removeAllViews();
                if (holder.thumb != null) {           // まだサムネイルを作成していたら
                    threadThumb.removeRequest(holder.thumb);    // 作成リクエストをキャンセル
                    holder.thumb = null;
                }
            }

            // 情報セット
            Item item = arrayList.get(pos);

            // imageView を以前の親から外して使いまわす
            ViewGroup vg = (ViewGroup)item.imageView.getParent();
            // An ImageView can have only one parent, so it is removed from whichever row's
            // FrameLayout held it before it is added here.
            if (vg != null) {
                vg.removeAllViews();
            }

            Holder holder = (Holder)view.getTag();
            holder.fl.addView(item.imageView);      // imageView を移し替える
            holder.tv.setText(item.name);           // 名前設定

            // item.icon==R.drawable.ic_type_file で tag にイメージが無いときだけサムネイルを作る
            if (G.cfgThumbFil == G.THUMB_NONE
                    || item.icon != R.drawable.ic_type_file
                    || item.imageView.getTag() != null) {
                // Returns with no thumbnail work when thumbnails are off, the entry is not a plain
                // file, or the tag already holds a Bitmap.
                return view;
            }
            // サムネイル作成
            long usec = -1;
            // Seconds are converted to microseconds in long arithmetic, so 3 becomes 3,000,000.
            // Negative values other than THUMB_NONE leave usec at -1.
            if (G.cfgThumbFil >= 0) {
                usec = G.cfgThumbFil * 1000L * 1000L;
            }

            // URI化する
            Vid vid = new Vid(item.path, item.name);
            // Built from the containing directory and the name kept in the Item.
            Uri uri = vid.toUri();

            // サムネイル作成要求を作成
            ThreadThumb.Thumb thumb = new ThreadThumb.Thumb(item.imageView, uri, usec);

            // 作成依頼
            holder.thumb = thumb;     // これでViewが再利用される時に落としてもらえる
            // Kept in the holder so that recycling this row cancels the request if it is still
            // pending.
            threadThumb.request(thumb); // サムネイルスレッドに投げる

            // 表示完了
            return view;
        }


        // View保持オブジェクト
        private class Holder {
            public FrameLayout fl;
            /**
             * Null whenever this row has no request outstanding.
             */
            public ThreadThumb.Thumb thumb;
            public TextView tv;

        }
    }

    // ComparatorFile
    private class ComparatorFile implements Comparator<Item>{
        /**
         * Collator orders names by the default locale's rules instead of raw character codes.
         */
        private Collator collator = Collator.getInstance();
        @Override
        public int compare(Item lhs, Item rhs){
            return collator.compare(lhs.name, rhs.name);
        }

    }

    private class RedrawDirectory implements Runnable {
        // データ
        private String dir = null;

        public RedrawDirectory(String str) {
            this.dir = str;
        }

        @Override
        public void run() {
            // There are three outcomes: a missing directory and an unreadable one each empty the
            // list and show the home note with a different message; otherwise the listing is
            // rebuilt.
            if ( ! MyFile.isValidDir(dir)) {
                listView.setAdapter(null);            // 一旦 adapter をリセットする
                threadThumb.removeRequest();          // サムネイルのリクエストもキャンセルする
                adapter.clear();                      // すべてのアイテムをクリア
                listView.setAdapter(adapter);         // adapter を再登録する

                // ユーザにディレクトルが無いことを通知
                listView.invalidate();
                linearLayoutHome.setVisibility(View.VISIBLE);   // ホームを表示する
                textViewNote.setText(R.string.label_na_dir); // ディレクトルがない
                listView.setVisibility(View.GONE);
            }
            else if ( ! MyFile.isReadableDir(dir)) {
                listView.setAdapter(null);            // 一旦 adapter をリセットする
                threadThumb.removeRequest();          // サムネイルのリクエストもキャンセルする
                adapter.clear();                      // すべてのアイテムをクリア
                listView.setAdapter(adapter);         // adapter を再登録する

                // ユーザにファイルアクセス不許可を通知
                listView.invalidate();
                linearLayoutHome.setVisibility(View.VISIBLE);       // ホームを表示する
                textViewNote.setText(R.string.label_nr_dir); // アクセス不許可
                listView.setVisibility(View.GONE);
            }
            else {
                ArrayList<Item> items = new ArrayList<Item>();
                File dir2 = new File(dir);
                // listFiles returns null on an I/O error or if the path is not a directory; then
                // only the parent entry, if any, is added.
                File[] fs = dir2.listFiles();           // ファイルオブジェクト配列化
                if (fs != null) {                       // null is 権限無し、ファイルでないなど
                    ComparatorFile cmp = null;          // 名前順にソートする
                    ArrayList<Item> files = new ArrayList<Item>();
                    for (File f : fs) {
                        String name = f.getName();
                        // Entries with empty names are skipped.
                        if (name == null || name.length() == 0) {
                            // 名前の無いものは飛ばす
                            continue;
                        }

                        if (f.isDirectory()) {              // ディレクトルだったら
                            Item item = new Item(R.drawable.ic_type_dir, dir, name);
                            items.add(item);
                        }
                        else {                              // 通常の ファイルだったら
                            // With cfgCheckExt off every file is listed; with it on, only names
                            // that MyMedia.isMediaFile accepts are listed.
                            if ( !G.cfgCheckExt || MyMedia.isMediaFile(name)) {
                                Item item = new Item(R.drawable.ic_type_file, dir, name);
                                files.add(item);
                            }
                        }
                    }
                    // ディレクトル、ファイルそれぞれを名前順に並べ、ディレクトルの後にファイルを続ける
                    cmp = new ComparatorFile();
                    // Directories and files are sorted apart and then joined. For a non-root
                    // directory holding folders b and A and files c.mp4 and a.mp4, the list
                    // becomes: up, A, b, a.mp4, c.mp4.
                    Collections.sort(items, cmp);           // ディレクトル同士の並べ替え
                    Collections.sort(files, cmp);          // ファイル同士の並べ替え
                    items.addAll(files);
                    files.clear();
                }
                // The up entry, with a null name, is inserted after sorting, so it stays first and
                // never reaches the comparator.
                if( ! MyFile.isRootDir(dir)){              // 一つ上がある
                    Item item = new Item(R.drawable.ic_type_up2, dir, null);
                    items.add(0, item);
                }

                // An unchanged listing keeps the existing ImageViews and their thumbnails; only a
                // changed listing replaces them and cancels the pending requests.
                if( adapter.isDifferentFrom(items) ){    // ディレクトルが変更されているなら
                    listView.setAdapter(null);              // 一旦 adapter をリセットする

                    threadThumb.removeRequest();            // サムネイルのリクエストもキャンセルする
                    adapter.replace(items);                 // すべてのアイテムを再配置
                    listView.setAdapter(adapter);           // adapter を再登録する
                    listView.invalidate();
                }

                // Runs on both paths, so after an earlier error the list reappears even when the
                // items did not change.
                linearLayoutHome.setVisibility(View.GONE);  // ホームを消す
                listView.setVisibility(View.VISIBLE);
            }
        }
    }

    // ディレクトル表示をセットするハンドラー
    private class SetDirectoryLabel implements Runnable {
        // データ
        private int no = 0;
        private String dir = null;

        public SetDirectoryLabel(int no, String str) {
            this.no = no;
            this.dir = str;
        }
        @Override
        public void run() {
            // Any number other than 0 or 1 updates the plain directory label.
            switch(no){
                case 0:
                    radioDir0.setText(dir);
                    break;
                case 1:
                    radioDir1.setText(dir);
                    break;
                default:
                    textViewDir.setText(dir);
                    break;
            }
        }
    }

    // ディレクトル表示切り替えハンドラー
    private class SwitchCurrentDirectory implements Runnable {
        // データ
        private int no = 0;

        public SwitchCurrentDirectory(int no) {
            this.no = no;
        }

        @Override
        public void run() {
            // For 0 or 1 the radio group replaces the plain label and the colours swap; for any
            // other number only the plain label shows, and the colours are left as they are.
            switch(no){
                case 0:
                    textViewDir.setVisibility(View.GONE);
                    radioGroupDir.setVisibility(View.VISIBLE);
                    // If this changes the checked button, RadioGroup.check fires the listener
                    // registered through setRadioListener.
                    radioGroupDir.check(R.id.radioDir0);    // Library0 にフォーカス
                    radioDir0.setTextColor(colorAct);              // 一つ目が Active
                    radioDir1.setTextColor(colorSby);              // 二つ目が stand by
                    break;
                case 1:
                    textViewDir.setVisibility(View.GONE);
                    radioGroupDir.setVisibility(View.VISIBLE);
                    radioGroupDir.check(R.id.radioDir1);    // Library1 にフォーカス
                    radioDir0.setTextColor(colorSby);              // 一つ目が stand by
                    radioDir1.setTextColor(colorAct);              // 二つ目が Active
                    break;
                default:
                    textViewDir.setVisibility(View.VISIBLE);
                    radioGroupDir.setVisibility(View.GONE);
                    break;
            }
        }
    }


}
