package com.example.bwappdoor.folder;

import java.util.ArrayList;

/**
 * Saved under B with keys PN and L; both fields are null until set.
 */
public class PackageGroup {
    //文件夹包名的分组
    public String groupName; //分组名
    public ArrayList<String> packageNames; //包名集合
}
