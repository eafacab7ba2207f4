/*
 * Lets the user pick a folder for recordings from a tree of storage directories and returns the
 * choice to the calling activity. onCreate scans internal storage, and on pre-KitKat devices the
 * external SD card, into parallel path and name lists. It then turns each listed directory into a
 * tree node with up to two further levels of subdirectories and hands the root to AndroidTreeView.
 * Clicking a node puts its path in the status bar and enables OK when it differs from the current
 * save path. OK appends the app folder name if needed, creates the folder and, after a dialog,
 * returns it as the "location path" extra with RESULT_OK, while a bottom banner ad falls back
 * through up to three ad units.
 */
package fenvarex.microphone.recording.app.treeview;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.misoundrecorder.RecorderService;
import com.android.misoundrecorder.SoundRecorderPreferenceActivity;
import com.android.misoundrecorder.UtilsFun;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.unnamed.b.atv.model.TreeNode;
import com.unnamed.b.atv.model.TreeNode.TreeNodeClickListener;
import com.unnamed.b.atv.model.TreeNode.TreeNodeLongClickListener;
import com.unnamed.b.atv.view.AndroidTreeView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import common.AdBannerLoader;
import common.AdConfig;
import common.AppUtils;

import fenvarex.microphone.recording.app.R;
import fenvarex.microphone.recording.app.treeview.IconTreeItemHolder.IconTreeItem;

/**
 * onCreate fills the fields in a fixed order: views in loadGui, directory lists in getDir, then
 * savePath, then the tree. The click listeners read several of these, so they only work once
 * onCreate has finished.
 */
public class TreeViewActivity extends Activity {

    public AdView adView;
    TextView btn_ok_folder;
    /**
     * Never assigned in this class, so every Arrays.sort call here receives null and falls back to
     * File's natural order, which compares the abstract pathnames.
     */
    Comparator<? super File> comparator;
    /**
     * folder is the app folder name from R.string.file_path, pathInter is the external storage
     * root, and savePath is the currently configured save location that clicked paths are compared
     * against.
     */
    String folder, pathInter, savePath;
    ViewGroup containerView;
    public TextView statusBar;
    TextView note_location;
    TreeViewActivity context;
    /**
     * Top-level tree nodes. folderExtSDCard stays null when RecorderService.pathExtSDCard is null,
     * and onCreate uses that null to decide whether the root gets one child or two.
     */
    TreeNode storage, folderExtSDCard;

    Object valueSave;

    /**
     * Counts failed banner loads in a row and selects the fallback unit. It stays between 0 and 2
     * and goes back to 0 on success or after the last fallback fails.
     */
    public int tryToReloadBannerAds = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.fragment_default);
        context = this;
        folder = getResources().getString(R.string.file_path);
        pathInter = Environment.getExternalStorageDirectory().toString();
        UtilsFun.checkSpaceAndSaveValue(context, pathInter);
        // Must run before note_location is used just below, since it assigns that field and the
        // other views.
        loadGui();
        // Fills pathHeader and listDataHeader, which getFolderInter reads later to build the
        // internal storage branch.
        getDir(pathInter);
        // Needed before any node click, because the click listener calls savePath.equals on it.
        savePath = SoundRecorderPreferenceActivity.getChangSavePath(this);
        // The note gets the true flag only when the saved path is exactly the SD card path. When
        // no SD card is known, the false variant is shown.
        if (RecorderService.pathExtSDCard != null) {
            if (savePath.equals(RecorderService.pathExtSDCard))
                note_location.setText(UtilsFun.noteStorage(this, true));
            else
                note_location.setText(UtilsFun.noteStorage(this, false));
        } else
            note_location.setText(UtilsFun.noteStorage(this, false));

        TreeNode root = TreeNode.root();
        String timeStorage, timeStorageSDCard;
        if (RecorderService.pathExtSDCard != null) {
            // When free space could be measured, the label gets a suffix built from
            // RecorderService's memory and time fields, with the first two characters of the time
            // string dropped. Otherwise the suffix is empty.
            if (!RecorderService.isCantCalFreeSpace)
                timeStorageSDCard = " (" + RecorderService.storageMemorySDCard + " " + getResources().getString(R.string.avaliable_infomation) + " " + RecorderService.storageTimeSDCard.substring(2);
            else
                timeStorageSDCard = "";
            // The node's path is the SD card path itself, so clicking it selects the card root.
            folderExtSDCard = new TreeNode(
                    new IconTreeItemHolder.IconTreeItem(R.string.ic_sd_card, getResources().getString(R.string.sd_card) + timeStorageSDCard,
                            RecorderService.pathExtSDCard));
        }
        if (!RecorderService.isCantCalFreeSpace)
            timeStorage = " (" + RecorderService.storageMemory + " " + getResources().getString(R.string.avaliable_infomation) + " " + RecorderService.storageTime.substring(2);
        else
            timeStorage = "";
        storage = new TreeNode(
                new IconTreeItemHolder.IconTreeItem(R.string.ic_phone2, getResources().getString(R.string.internal_storage) + timeStorage, pathInter));
        getFolderInter(storage);
        if (folderExtSDCard != null) {
            // The SD card is only scanned below KitKat. On newer versions the card node is added
            // with no children, so its own path is the only SD card entry the user can select.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                getDirExtSDCard(RecorderService.pathExtSDCard);
                getFolderExtSDCard(folderExtSDCard);
            }
            root.addChildren(storage, folderExtSDCard);
        } else {
            root.addChildren(storage);
        }
        tView = new AndroidTreeView(this, root);
        tView.setDefaultAnimation(true);
        tView.setDefaultContainerStyle(R.style.TreeNodeStyleCustom);
        // Every node uses IconTreeItemHolder, which reads the IconTreeItem values created above.
        tView.setDefaultViewHolder(IconTreeItemHolder.class);
        // Set as the default, so every node, including the two storage roots, reports clicks here.
        tView.setDefaultNodeClickListener(nodeClickListener);
        containerView.addView(tView.getView());

        // Runs after tView has been built from the full root, so the saved state has the same
        // nodes to apply to. It is skipped on a fresh start or when the stored string is empty.
        if (savedInstanceState != null) {
            String state = savedInstanceState.getString("tState");
            if (!TextUtils.isEmpty(state)) {
                tView.restoreState(state);
            }
        }
        if (AdConfig.isAdEnabled) {
            initBannerHomeScreen(getString(R.string.banner_bottom_0));
        }
    }

    private AndroidTreeView tView;

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    /**
     * Loads a banner for the given unit and retries on failure. Trace: banner_bottom_0 fails, the
     * counter goes 0→1 and banner_bottom_1 loads. That fails, 1→2 and banner_bottom_2 loads. If
     * that also fails, the counter resets to 0 and no further attempt is made.
     */
    public void initBannerHomeScreen(String unit) {
        if (AdConfig.isAdEnabled) {
            adView = AdBannerLoader.loadBanner(getContext(), unit, new AdListener() {

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    // Hides the failed banner first, so an empty slot does not show while the next
                    // unit is being tried.
                    if (adView != null)
                        adView.setVisibility(View.GONE);

                    // Fall back to the next banner unit, at most twice
                    if (tryToReloadBannerAds < 2) {
                        // Detaches the failed view from its parent and destroys it before the
                        // next attempt replaces adView. Otherwise a dead banner would stay in the
                        // layout.
                        if (adView != null && adView.getParent() != null) {
                            ((ViewGroup) adView.getParent()).removeView(adView);
                        }
                        if (adView != null)
                            adView.destroy();
                        tryToReloadBannerAds++;
                        if (tryToReloadBannerAds == 1)
                            initBannerHomeScreen(getString(R.string.banner_bottom_1));
                        else if (tryToReloadBannerAds == 2)
                            initBannerHomeScreen(getString(R.string.banner_bottom_2));
                    } else {
                        // All three units have failed. Resetting lets a later call to
                        // initBannerHomeScreen start the fallback chain from the beginning.
                        tryToReloadBannerAds = 0;
                    }
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    // A success clears the failure count, so a later failure again falls back to
                    // banner_bottom_1 first.
                    tryToReloadBannerAds = 0;
                    if (adView != null)
                        adView.setVisibility(View.VISIBLE);
                    // The banner is only placed into the layout after it has loaded.
                    refreshAds();
                }
            });
        }
    }

    /**
     * Puts the current adView into the ll_ads container through AppUtils.
     */
    public void refreshAds() {
        LinearLayout llBanner = (LinearLayout) findViewById(R.id.ll_ads);
        AppUtils.addAdView(llBanner, adView);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the tree state under "tState", the same key onCreate reads back. tView is always
        // built by then, because onCreate creates it unconditionally.
        outState.putString("tState", tView.getSaveState());
    }

    /**
     * Binds the views and wires the back, default-folder and OK buttons. Only the OK button
     * depends on a node having been clicked.
     */
    private void loadGui() {
        containerView = (ViewGroup) findViewById(R.id.container);
        statusBar = (TextView) findViewById(R.id.status_bar);
        note_location = (TextView) findViewById(R.id.note_location);

        LinearLayout image_back_folder = (LinearLayout) findViewById(R.id.image_back_folder);
        image_back_folder.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView btn_defaul_folder = (TextView) findViewById(R.id.btn_defaul_folder);
        btn_defaul_folder.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Returns the default path from SoundRecorderPreferenceActivity as it is, without
                // creating the folder or showing a dialog.
                Intent ret = new Intent();
                ret.putExtra("location path", SoundRecorderPreferenceActivity.getPathDefault(context));
                setResult(RESULT_OK, ret);
                finish();
            }
        });

        btn_ok_folder = (TextView) findViewById(R.id.btn_ok_folder);
        // Starts disabled because nothing is selected yet. It is enabled only once the user picks
        // a node whose path differs from savePath.
        btn_ok_folder.setAlpha(0.5f);
        btn_ok_folder.setEnabled(false);
        btn_ok_folder.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The status bar holds the path of the last clicked node. OK is disabled until a
                // click, so this text has been set by the time OK works.
                String path = statusBar.getText().toString();
                String name = path.substring(path.lastIndexOf("/") + 1);

                // Makes sure the result ends in the app folder. For example, a status bar path of
                // /storage/emulated/0/Music with a last segment different from folder becomes
                // /storage/emulated/0/Music/ followed by folder.
                if (!name.equals(folder))
                    path += "/" + folder;
                File file = new File(path);
                // mkdirs can fail, for example without write access, so existence is checked again
                // right after instead of relying on its return value.
                if (!file.exists()) {
                    file.mkdirs();
                }
                // Creation failed: the dialog shows the can't-create message with tv_gone hidden,
                // and closing it only dismisses it. No result is set and the activity stays open.
                if (!file.exists()) {
                    final Dialog dialog = new Dialog(context);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                    dialog.setContentView(R.layout.dialog_notification_change_sdcard);
                    dialog.setCanceledOnTouchOutside(false);
                    TextView tvGone = (TextView) dialog.findViewById(R.id.tv_gone);
                    tvGone.setVisibility(View.GONE);
                    TextView tvPath = (TextView) dialog.findViewById(R.id.tv_path_folder);
                    tvPath.setText(getResources().getString(R.string.can_not_creat_folder));
                    TextView tvClose = (TextView) dialog.findViewById(R.id.btn_close);
                    tvClose.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                } else {
                    // After the append above, this matches only when the SD card path itself ends
                    // in folder and that path was chosen. For example, with pathExtSDCard
                    // /mnt/ext/F and folder F, clicking the card node gives /mnt/ext/F unchanged,
                    // so the SD card dialog opens.
                    if (path.equals(RecorderService.pathExtSDCard)) {
                        final Dialog dialog = new Dialog(context);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                        dialog.setContentView(R.layout.dialog_notification_change_sdcard);
                        dialog.setCanceledOnTouchOutside(false);
                        TextView tvPath = (TextView) dialog.findViewById(R.id.tv_path_folder);
                        tvPath.setText(path);
                        TextView tvClose = (TextView) dialog.findViewById(R.id.btn_close);
                        tvClose.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // The returned path is the folder that was just created and
                                // shown in the dialog.
                                Intent ret = new Intent();
                                ret.putExtra("location path", file.getPath());
                                setResult(RESULT_OK, ret);
                                finish();
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                    } else {
                        // Any other existing path gets the change-location dialog, which returns
                        // the same way as the SD card branch.
                        final Dialog dialog = new Dialog(context);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                        dialog.setContentView(R.layout.dialog_notification_change_location);
                        dialog.setCanceledOnTouchOutside(false);
                        TextView tvPath = (TextView) dialog.findViewById(R.id.tv_path_folder);
                        tvPath.setText(path);

                        TextView tvClose = (TextView) dialog.findViewById(R.id.btn_close);
                        tvClose.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {

                                Intent ret = new Intent();
                                ret.putExtra("location path", file.getPath());
                                setResult(RESULT_OK, ret);
                                finish();
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                    }
                }
            }
        });
    }

    /**
     * Parallel lists filled by getDir and getDirExtSDCard: the entry at index y in a name list and
     * in its path list describe the same directory.
     */
    List<String> listDataHeader = new ArrayList<String>();
    List<String> listDataHeaderExtSDCard = new ArrayList<String>();
    List<String> pathHeader = new ArrayList<String>();
    List<String> pathHeaderExtSDCard = new ArrayList<String>();

    /**
     * Lists the direct subdirectories of dirPath into pathHeader and listDataHeader. If listFiles
     * returns null, for example on an unreadable path, both lists stay empty and the internal
     * storage node gets no children.
     */
    private void getDir(String dirPath) {

        File currentDirectory = new File(dirPath);
        File[] list = currentDirectory.listFiles();
        if (list != null) {

            Arrays.sort(list, comparator);

            for (int i = 0; i < list.length; i++) {
                File child = list[i];
                // Only entries that are visible, readable and writable are kept, and of those only
                // directories. A read-only folder never appears, so the user cannot pick a place
                // the recorder could not write to.
                if (!child.isHidden() && child.canRead() && child.canWrite()) {
                    if (child.isFile())
                        continue;

                    if (child.isDirectory()) {
                        pathHeader.add(child.getPath());
                        listDataHeader.add(child.getName());
                    }
                }
            }
        }
    }

    /**
     * Like getDir, but for the SD card lists. If dirPath already ends in the app folder, its
     * parent is scanned instead. For example, /mnt/ext/F with folder F lists /mnt/ext, so the app
     * folder shows as one entry beside its siblings.
     */
    private void getDirExtSDCard(String dirPath) {
        String targetPath;
        String name = dirPath.substring(dirPath.lastIndexOf("/") + 1);

        if (name.equals(folder))
            targetPath = dirPath.substring(0, dirPath.lastIndexOf("/"));
        else
            targetPath = dirPath;
        File currentDirectory = new File(targetPath);
        File[] list = currentDirectory.listFiles();
        if (list != null) {
            Arrays.sort(list, comparator);

            for (int i = 0, len = list.length; i < len; i++) {
                File child = list[i];
                if (!child.isHidden() && child.canRead() && child.canWrite()) {
                    if (child.isFile())
                        continue;
                    if (child.isDirectory()) {
                        pathHeaderExtSDCard.add(child.getPath());
                        listDataHeaderExtSDCard.add(child.getName());
                    }
                }
            }
        }
    }

    private int counter = 0;

    private void fillDownloadsFolder(TreeNode parent) {
        TreeNode folder = new TreeNode(
                new IconTreeItemHolder.IconTreeItem(R.string.ic_folder, "Downloads" + counter++, null));
        parent.addChild(folder);
        if (counter < 5) {
            fillDownloadsFolder(folder);
        }
    }

    /**
     * Records the clicked node's path in the status bar and enables OK only when that path differs
     * from savePath. Clicking the current save location leaves OK disabled.
     */
    private TreeNodeClickListener nodeClickListener = new TreeNodeClickListener() {
        @Override
        public void onClick(TreeNode node, Object value) {
            IconTreeItem item = (IconTreeItem) value;
            statusBar.setText(item.path);
            valueSave = value;
            if (!savePath.equals(item.path)) {
                btn_ok_folder.setAlpha(1f);
                btn_ok_folder.setEnabled(true);
            } else {
                btn_ok_folder.setAlpha(0.5f);
                btn_ok_folder.setEnabled(false);
            }
            // A path counts as internal when it contains pathInter. For example, with pathInter
            // /storage/emulated/0, any node under it gets the false note and every other path gets
            // the SD card note.
            if (item.path.contains(pathInter))
                note_location.setText(UtilsFun.noteStorage(context, false));
            else
                note_location.setText(UtilsFun.noteStorage(context, true));
        }
    };

    private TreeNodeLongClickListener nodeLongClickListener = new TreeNodeLongClickListener() {
        @Override
        public boolean onLongClick(TreeNode node, Object value) {
            IconTreeItemHolder.IconTreeItem item = (IconTreeItemHolder.IconTreeItem) value;
            valueSave = value;
            return true;
        }
    };

    /**
     * Builds the SD card branch from the header lists. Each header becomes a node, each qualifying
     * subdirectory a child, and each qualifying sub-subdirectory a grandchild, using the same
     * visible, readable, writable directory filter as getDir.
     */
    private void getFolderExtSDCard(TreeNode folder) {
        for (int y = 0; y < listDataHeaderExtSDCard.size(); y++) {
            TreeNode dirItem = new TreeNode(new IconTreeItemHolder.IconTreeItem(R.string.ic_folder,
                    listDataHeaderExtSDCard.get(y), pathHeaderExtSDCard.get(y)));
            List<String> pathChildExtSDCard = new ArrayList<String>();
            List<String> listDataChildExtSDCard = new ArrayList<String>();

            File currentDirectory = new File(pathHeaderExtSDCard.get(y));
            File[] list = currentDirectory.listFiles();
            if (list != null) {
                Arrays.sort(list, comparator);

                for (File child : list) {
                    if (!child.isHidden() && child.canRead() && child.canWrite()) {
                        if (child.isFile())
                            continue;
                        if (child.isDirectory()) {
                            pathChildExtSDCard.add(child.getPath());
                            listDataChildExtSDCard.add(child.getName());

                            TreeNode subDir = new TreeNode(new IconTreeItemHolder.IconTreeItem(R.string.ic_folder,
                                    child.getName(), child.getPath()));
                            File[] grandchildren = child.listFiles();
                            if (grandchildren != null) {
                                Arrays.sort(grandchildren, comparator);

                                for (File grandchild : grandchildren) {
                                    if (!grandchild.isHidden() && grandchild.canRead() && grandchild.canWrite()) {
                                        if (grandchild.isFile())
                                            continue;
                                        if (grandchild.isDirectory()) {
                                            subDir.addChild(new TreeNode(new IconTreeItem(R.string.ic_folder,
                                                    grandchild.getName(), grandchild.getPath())));
                                        }
                                    }
                                }

                                // A subdirectory node is attached only when listing its own
                                // contents succeeded. A folder whose listFiles returns null is
                                // left out, even though it passed the filter.
                                dirItem.addChild(subDir);
                            }
                        }
                    }
                }
                // The header node is attached only when its own listing succeeded, so an
                // unreadable top folder is dropped from the tree entirely.
                folder.addChildren(dirItem);
            }
        }
    }

    /**
     * Same three-level build as getFolderExtSDCard, but from pathHeader and listDataHeader, so it
     * must run after getDir has filled them.
     */
    private void getFolderInter(TreeNode folder) {
        for (int y = 0; y < listDataHeader.size(); y++) {
            TreeNode dirItem = new TreeNode(new IconTreeItemHolder.IconTreeItem(R.string.ic_folder,
                    listDataHeader.get(y), pathHeader.get(y)));
            List<String> pathChild = new ArrayList<String>();
            List<String> listDataChild = new ArrayList<String>();

            File currentDirectory = new File(pathHeader.get(y));
            File[] list = currentDirectory.listFiles();
            if (list != null) {

                Arrays.sort(list, comparator);

                for (File child : list) {
                    if (!child.isHidden() && child.canRead() && child.canWrite()) {
                        if (child.isFile())
                            continue;
                        if (child.isDirectory()) {
                            pathChild.add(child.getPath());
                            listDataChild.add(child.getName());

                            TreeNode subDir = new TreeNode(new IconTreeItemHolder.IconTreeItem(R.string.ic_folder,
                                    child.getName(), child.getPath()));
                            File[] grandchildren = child.listFiles();
                            if (grandchildren != null) {
                                Arrays.sort(grandchildren, comparator);

                                for (File grandchild : grandchildren) {
                                    if (!grandchild.isHidden() && grandchild.canRead() && grandchild.canWrite()) {
                                        if (grandchild.isFile())
                                            continue;
                                        if (grandchild.isDirectory()) {
                                            subDir.addChild(new TreeNode(new IconTreeItem(R.string.ic_folder,
                                                    grandchild.getName(), grandchild.getPath())));
                                        }
                                    }
                                }

                                dirItem.addChild(subDir);
                            }
                        }
                    }
                }
                folder.addChildren(dirItem);
            }
        }
    }

    /**
     * Returns the activity itself and passes it to AdBannerLoader as the context for the banner.
     */
    public Context getContext() {
        return this;
    }
}
