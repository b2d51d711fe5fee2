/*
 * Links one app package to the list of file types bound to it.
 */
package com.example.bwappdoor.folder;

import java.util.ArrayList;

public class PackageGroup {
    //应用与其绑定的文件类型
    public String packageName; //应用包名
    public ArrayList<String> fileTypes; //文件类型集合
}
