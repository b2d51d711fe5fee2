/*
 * Represents one launcher entry: either a single installed app, identified by its package name
 * with apps left null, or a group that carries its own label and a list of child entries.
 * matches() prepares search data once per entry, caching an uppercased copy of the label and one
 * pinyin key per character. It then matches the query against either the literal label text or
 * pinyin prefixes of its characters in order. Labels are looked up lazily and cached.
 * fillFolderPreview shows the first child icons of a group.
 */
package com.example.bwappdoor.folder;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.example.bwappdoor.Cloud;
import com.example.bwappdoor.CommonUtils;
import com.example.bwappdoor.R;
import com.pelvivex.Pinyin;

import java.util.ArrayList;
import java.util.Locale;

/**
 *匣子，分组，安装的软件
 */

public class Folder {
    private String label = null; // 分页的名字
    /**
     * Holds one pinyin key per character of searchText, at the same index. A null value means
     * prepareSearch has not run yet.
     */
    private ArrayList<String> searchKeys = null; //搜索关键字
    private String packageName = null; // 包名
    private boolean system = false; // 系统应用
    /**
     * Uppercased label that literal search matches against. It stays null until the first call to
     * matches().
     */
    private String searchText = null;// 搜索目标
    /**
     * Non-null only for a group. A null list marks a single-app entry, and FolderStore's lookup,
     * removal and flattening code all branch on this.
     */
    private ArrayList<Folder> apps = null; // 所有应用
    private boolean locked = false; // 应用加密锁

    /**
     * Counts the leading characters on which both strings agree and stops at the end of the
     * shorter one. For example, WEI against WX gives 1.
     */
    private int commonPrefixLength(String srcString, String targetString) {

        //返回匹配字符数
        int count = 0;
        while (count < srcString.length()) {
            if (count >= targetString.length()) {
                return count;
            }
            if (srcString.charAt(count) != targetString.charAt(count)) {
                return count;
            }
            count++;
        }
        return count;
    }

    /**
     * Tries to consume the query from searchOffset onward, starting at label character i. It
     * succeeds when the rest of the query matches a run of the label text, or a chain of
     * pinyin-key prefixes taken in order. With keys WEI and XIN, the query WX first matches W
     * against WEI (count 1). It then recurses to i=1 with X left, and XIN covers it fully, so it
     * returns true. An empty rest never gives a count above zero, so an empty query matches
     * nothing.
     */
    private boolean matchesFrom(int i, String searchString, int searchOffset) {

        //匹配从searchOffset之后的子串
        if (i < searchText.length()) {
            //匹配中文
            String rest = searchString.substring(searchOffset, searchString.length());
            int count = commonPrefixLength(rest, searchText.substring(i, (searchText.length())));
            if (count > 0) {
                if (count == (rest.length())) {
                    return true;
                }
                // A partial literal match continues after the matched characters on both sides,
                // and may switch to pinyin there.
                if (matchesFrom(i + count, searchString, searchOffset + count)) {
                    return true;
                }
            }
        }
        // i keeps increasing here, so keys of later characters can still be tried after earlier
        // ones fail. This lets a query skip label characters, as long as the matched ones stay in
        // order.
        while (i < searchKeys.size()) {
            //匹配拼音
            String rest = searchString.substring(searchOffset, searchString.length());
            int count = commonPrefixLength(searchKeys.get(i), rest);
            if (count > 0) {
                if (count == (rest.length())) {
                    return true;
                }
                // A key counts even when only its first letters match, so one query letter per
                // character is enough.
                if (matchesFrom(i + 1, searchString, searchOffset + count)) {
                    return true;
                }
            }
            i++;
        }
        return false;
    }

    //返回label
    public String getLabel(Cloud context) {
        // A cached label is returned without another lookup.
        if (label != null) {
            return label;
        }
        label = CommonUtils.getAppLabel(context, packageName);
        // The package name is shown instead, but label stays null, so the next call looks it up
        // again.
        if (label == null) {
            return packageName;
        }
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setApps(ArrayList<Folder> apps) {
        this.apps = apps;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean matches(Cloud context, String query) {

        //判断是否满足输入要求
        query = query.toUpperCase(Locale.ENGLISH);
        // Search data is built only once, so later label changes do not reach searchText or
        // searchKeys.
        if (searchKeys == null) {
            prepareSearch(context);
        }
        return matchesFrom(0, query, 0);
    }

    //返回图标
    public Drawable getIcon(Cloud context) {
        return context.getAppIcon(packageName);
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setSystem(boolean system) {
        this.system = system;
    }

    public boolean isSystem() {
        return system;
    }

    public View fillFolderPreview(Cloud context) {
        // Only valid for a group, because apps is read without a null check.
        FrameLayout folderView = (FrameLayout) context.getFolderLayout();
        // Fills at most four preview slots in order. With fewer children, the remaining slots keep
        // whatever they showed before.
        for (int i = 0; i < 4 && i < apps.size(); ++i) {
            switch (i) {
                case 0:
                    ImageView imageView = (ImageView) folderView.findViewById(R.id.black_folder_1);
                    imageView.setImageDrawable(apps.get(i).getIcon(context));
                    break;
                case 1:
                    imageView = (ImageView) folderView.findViewById(R.id.black_folder_2);
                    imageView.setImageDrawable(apps.get(i).getIcon(context));
                    break;
                case 2:
                    imageView = (ImageView) folderView.findViewById(R.id.black_folder_3);
                    imageView.setImageDrawable(apps.get(i).getIcon(context));
                    break;
                case 3:
                    imageView = (ImageView) folderView.findViewById(R.id.black_folder_4);
                    imageView.setImageDrawable(apps.get(i).getIcon(context));
                    break;
                default:
            }
        }
        return folderView;
    }

    public String getPackageName() {
        return packageName;
    }

    public ArrayList<Folder> getApps() {
        return apps;
    }

    //转换成大写， 并转换成拼音
        public void prepareSearch(Cloud context) {
            // Builds one key for each character of the uppercased label, so searchKeys.size()
            // equals searchText.length(), which matchesFrom relies on.
            searchKeys = new ArrayList<>();
            searchText = getLabel(context).toUpperCase(Locale.ENGLISH);
            for (int i = 0; i<searchText.length(); i++) {
                searchKeys.add(Pinyin.toPinyin(searchText.charAt(i)));
            }
        }
    }
