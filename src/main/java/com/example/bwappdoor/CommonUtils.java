/*
 * Static helpers for an Android app: unit and bitmap conversions, package-manager lookups of
 * installed apps and their icons and labels, window flags that let content draw behind a
 * transparent status bar, runtime permission and accessibility checks, and a root shell query for
 * recently run packages. setViewHeightToStatusBar ties several together: it picks
 * setStatusBarTransparent or setTranslucentWindow by API level, reads the bar height through
 * getStatusBarHeight and sizes placeholder views to it. requestPermissionOrOpenSettings keeps
 * per-permission state in the "permissions" preferences across calls and falls back to
 * openAppSettings. The class holds no fields; each method works only on its arguments and system
 * services.
 */
package com.example.bwappdoor;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public final class CommonUtils
{
    
    /**
     * Multiplies by the system display density and adds 0.5, so with density 2.0, 10 dp gives
     * 20.5; the result stays a float, and the 0.5 acts as rounding only when a caller casts it to
     * int.
     */
    public static float dpToPx(float dp)
    {
        return dp * Resources.getSystem().getDisplayMetrics().density
                + 0.5f;
    }
    
    /**
     * 获取状态栏高度
     * 
     * @return status bar in int
     */
    public static int getStatusBarHeight(Context context)
    {
        // Stays 0 when the reflective lookup fails, so callers get a zero height instead of an
        // exception.
        int result = 0;
        try
        {
            // The status_bar_height id is read by reflection from the platform's internal dimen
            // class, because that resource is not in the public R; the id is then resolved to
            // pixels for this context's display.
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object obj = c.newInstance();
            Field field = c.getField("status_bar_height");
            int resid = Integer.parseInt(field.get(obj).toString());
            
            result = context.getResources().getDimensionPixelSize(resid);
            
        }
        catch (Exception e1)
        {
            e1.printStackTrace();
        }
        return result;
    }
    
    /**
     * Scales to exactly w by h with separate horizontal and vertical factors, so aspect ratio is
     * not kept; for example 512x256 to 256x256 uses factors 0.5 and 1.0.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int w, int h)
    {
        int bmpWidth = bitmap.getWidth();
        int bmpHeight = bitmap.getHeight();
        Matrix matrix = new Matrix();
        float scaleW = w / (float) bmpWidth;
        float scaleH = h / (float) bmpHeight;
        matrix.postScale(scaleW, scaleH);
        
        Bitmap newBitmap = Bitmap.createBitmap(bitmap,
                                               0,
                                               0,
                                               bmpWidth,
                                               bmpHeight,
                                               matrix,
                                               true);
        
        // The source is recycled once a distinct copy exists, so callers must not use the bitmap
        // they passed in afterwards; createBitmap may return the source itself when no scaling is
        // needed, and then it is kept.
        if (bitmap != null && !bitmap.equals(newBitmap)
                && !bitmap.isRecycled())
        {
            bitmap.recycle();
        }
        
        return newBitmap;
    }
    
    /**
     * Both inputs pass through scaleBitmap, which may recycle them, so the caller's originals
     * cannot be used afterwards. The 64x64 front image is drawn at (192, 192) on the 256x256
     * background, since 256 * 0.75 = 192, so it fills exactly the bottom-right corner; the scaled
     * background is drawn on and returned.
     */
    public static Bitmap overlayThumbnail(Bitmap backBmp, Bitmap frontBmp)
    {
        backBmp = scaleBitmap(backBmp, 256, 256);// 缩放图片
        frontBmp = scaleBitmap(frontBmp, 64, 64);
        Canvas canvas = new Canvas(backBmp);
        canvas.drawBitmap(frontBmp, 256 * 0.75f, 256 * 0.75f, new Paint());
        return backBmp;
    }
    
    public static Bitmap drawableToBitmap(Drawable drawable)
    {
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        // The bitmap uses the drawable's intrinsic size, with ARGB_8888 unless the drawable
        // reports itself opaque, in which case RGB_565 without alpha is enough and uses half the
        // memory.
        Bitmap bitmap = Bitmap
                .createBitmap(width,
                              height,
                              drawable.getOpacity() != PixelFormat.OPAQUE
                                                                         ? Bitmap.Config.ARGB_8888
                                                                         : Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }
    
    public static Drawable getAppIcon(Context ctx, String pkgName)
    {
        // Stays null when the package is not installed, since the lookup exception is swallowed.
        Drawable appIcon = null;
        PackageManager pm = ctx.getPackageManager();
        try
        {
            appIcon = pm.getApplicationIcon(pkgName);
        }
        catch (PackageManager.NameNotFoundException e)
        {}
        return appIcon;
    }
    
    /**
     * 将状态栏和导航栏设为半透明
     * 
     * @param activity
     */
    @TargetApi(19)
    public static void setTranslucentWindow(final Activity activity)
    {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
    }
    
    /**
     * shouldShowRequestPermissionRationale is false both before the first request and after a
     * permanent denial. The "permissions" preferences tell the two apart: a permission not asked
     * for yet is requested, and only after a permanent denial the app settings page opens.
     */
    public static void requestPermissionOrOpenSettings(Activity activity,
                                                       String permissionName)
    {
        SharedPreferences asked = activity.getSharedPreferences("permissions", Context.MODE_PRIVATE);
        // 判断是否需要解释为何需要该权限
        if (!asked.getBoolean(permissionName, false) || ActivityCompat
                        .shouldShowRequestPermissionRationale(activity,
                                                              permissionName))
        {
            // The flag is stored before each request, so the first call for a permission always
            // requests. Later calls request again only while the system still wants a rationale
            // shown; after a "don't ask again" denial the flag is true and the rationale false, so
            // the settings page opens instead. Request code 1 is what the activity's
            // onRequestPermissionsResult receives.
            asked.edit().putBoolean(permissionName, true).apply();
            // 直接请求权限
            ActivityCompat.requestPermissions(activity,
                                              new String[] { permissionName },
                                              1);
        }
        else
        {
            // 引导用户至设置页手动授权
            CommonUtils.openAppSettings(activity, activity.getPackageName());
            Toast.makeText(activity, "请启用相关权限", Toast.LENGTH_LONG).show();
        }
    }
    
    public static void setViewHeightToStatusBar(Activity activity,
                                                int... viewIds)
    {
        // Fullscreen is cleared first so the status bar is shown at all; below API 19 nothing else
        // changes, since neither transparency mode is available there.
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (Build.VERSION.SDK_INT >= 19)
        {
            if (Build.VERSION.SDK_INT >= 21)
            {// android 5.0以上，使用windowColor透明
                CommonUtils.setStatusBarTransparent(activity);
            }
            else
            {
                // android 4.4以上，设置windowFlag透明
                CommonUtils.setTranslucentWindow(activity);
            }
            // Each listed id must be in the window's layout; its view gets the bar height so it
            // reserves the strip the content now draws under.
            int statusBarHeight = CommonUtils.getStatusBarHeight(activity);
            // 设置占位view高度，达到占位
            for (int i = 0; i < viewIds.length; i++)
            {
                View view = activity.getWindow().getDecorView()
                        .findViewById(viewIds[i]);
                ViewGroup.LayoutParams lp = view.getLayoutParams();
                lp.height = statusBarHeight;
                view.setLayoutParams(lp);
            }
        }
    }
    
    /**
     * Shows a modal spinner with the given message, runs the task on a new thread and dismisses
     * the dialog when the task returns. The method returns to the caller at once, so the task runs
     * off the main thread and must not touch views directly; if the task throws, dismiss is not
     * reached and the dialog stays.
     */
    public static void runWithProgress(Context context, String msg, Runnable run)
    {
        // 进度条对话框
        final ProgressDialog dialog = ProgressDialog.show(context,
                                                          "提示",
                                                          msg); // 转动
        // 新开一个线程处理等待逻辑
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                run.run();
                // 关闭对话框
                dialog.dismiss();
            }
        }).start();
    }
    
    /**
     * 根据包名获取应用名称
     * 
     * @param packageName
     * @return
     */
    public static String getAppLabel(Context context, String packageName)
    {
        PackageManager pm = context.getPackageManager();
        // Starts as the package name, so a package that is not installed yields its own name
        // instead of null.
        String appLabel = packageName;
        ApplicationInfo applicationInfo;
        try
        {
            applicationInfo = pm.getApplicationInfo(packageName, 0);
            appLabel = pm.getApplicationLabel(applicationInfo).toString();
        }
        catch (PackageManager.NameNotFoundException e)
        {}
        return appLabel;
    }
    
    /**
     * 获取已安装的app列表
     * 
     * @param context
     * @return
     */
    public static ArrayList<AppInfo> getInstalledApps(Context context)
    {
        PackageManager pm = context.getPackageManager();
        // Flags 0 asks only for basic package info; each entry's label and icon are loaded inside
        // the loop, so the call costs more with many installed packages.
        List<PackageInfo> packageInfoList = pm.getInstalledPackages(0);
        ArrayList<AppInfo> appInfoList = new ArrayList<>();
        
        for (PackageInfo packageInfo : packageInfoList)
        {
            // A substring test, so any package whose name contains this app's package string is
            // skipped, not only an exact match.
            if (packageInfo.packageName.indexOf("com.example.bwappdoor") >= 0)
            {
                continue;// 自己跳过
            }
            AppInfo appInfo = new AppInfo();
            appInfo.label = packageInfo.applicationInfo.loadLabel(pm)
                    .toString();
            appInfo.packageName = packageInfo.packageName;
            appInfo.icon = packageInfo.applicationInfo.loadIcon(pm);
            // Apps marked with FLAG_SYSTEM in their application flags are reported as system apps;
            // all others are not.
            if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0)
            {
                // 非系统应用
                appInfo.system = false;
            }
            else
            {
                appInfo.system = true;
            }
            appInfoList.add(appInfo);
        }
        
        return appInfoList;
    }
    
    @TargetApi(21)
    public static void setStatusBarTransparent(Activity activity)
    {
        // Clears the translucent flags that setTranslucentWindow adds, because on API 21 and later
        // they draw a scrim over the bars. The layout flags let content extend under the status
        // bar while keeping insets stable, and FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set for
        // setStatusBarColor to take effect.
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        activity.getWindow()
                .getDecorView()
                .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS,
                                      WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // 设置状态栏底色为透明
        activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
    }
    
    /**
     * 打开应用详情界面
     */
    public static void openAppSettings(Activity context, String packageName)
    {
        Intent intent = new Intent();
        // NEW_TASK lets the settings screen start as its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        
        if (Build.VERSION.SDK_INT >= 9)
        {
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // From API 9 the public application-details action is used with a package URI, for
            // example package:com.x.y; the else branch addresses older settings builds by class
            // name and extra.
            intent.setData(Uri.fromParts("package", packageName, null));
        }
        else
        {
            intent.setAction(Intent.ACTION_VIEW);
            intent.setClassName("com.android.settings",
                                "com.android.setting.InstalledAppDetails");
            intent.putExtra("com.android.settings.ApplicationPkgName",
                            packageName);
        }
        
        context.startActivity(intent);
    }
    
    /**
     * 获取最近执行过的应用包名
     * 
     * @param cxt
     * @return
     */
    public static ArrayList<String> getRecentAppPackages(Context cxt)
    {
        final ArrayList<String> list = new ArrayList<>();
        // Runs dumpsys through RootChecker and collects one package name from each output line
        // containing "* Recent"; repeated names are dropped, keeping first-seen order.
        RootChecker
                .execute("dumpsys activity | grep \"* Recent\"",
                         cxt,
                         new RootChecker.OnShellOutputListener()
                         {
                             
                             @Override
                             public void onOutput(String line)
                             {
                                 // The package name starts after "A=" or "A ". It ends at the
                                 // first '/' after that, or else at the next space, or else at the
                                 // end of the line. For example, "... A=com.x.y U=0" yields
                                 // "com.x.y".
                                 int start = line.indexOf("A=");
                                 if (start < 0)
                                 {
                                     start = line.indexOf("A ") + 2;
                                 }
                                 else
                                 {
                                     start += 2;
                                 }
                                 // The '/' is searched first, so "A=com.x.y/.Main U=0" yields
                                 // com.x.y rather than com.x.y/.Main.
                                 int end = line.indexOf('/', start);
                                 if (end < 0)
                                 {
                                     end = line.indexOf(' ', start);
                                 }
                                 if (end < 0)
                                 {
                                     end = line.length();
                                 }
                                 String pkgName = line.substring(start, end);
                                 if (!list.contains(pkgName))
                                 {
                                     list.add(pkgName);
                                 }
                             }
                         });
        return list;
    }
    
    /**
     * 检查是否已授予指定权限
     * 
     * @param context
     * @param permission
     * @return
     */
    public static boolean hasPermission(Context context, String permission)
    {
        // 系统版本低于api23时视为已授权
        if (Build.VERSION.SDK_INT < 23)
        {
            // Before API 23 permissions are granted at install time, so no runtime check is
            // needed.
            return true;
        }
        // 检查目标系统版本是否支持新权限模型(api23)
        int targetApiVersion = 0;
        try
        {
            targetApiVersion = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).applicationInfo.targetSdkVersion;
        }
        catch (Exception e)
        {
            // A failed lookup of this app's own package info is treated as granted.
            return true;
        }
        // 根据目标系统版本灵活调用
        if (targetApiVersion < 23)
        {
            // 老版本使用兼容方法
            int result = PermissionChecker.checkSelfPermission(context,
                                                               permission);
            // With a target below 23 the system keeps legacy behaviour, where checkSelfPermission
            // reports granted even after the user revokes a permission in settings;
            // PermissionChecker also consults app ops and so sees the revocation.
            return result == PermissionChecker.PERMISSION_GRANTED;
        }
        else
        {
            // 使用新方法
            int result = context.checkSelfPermission(permission);
            return result == PackageManager.PERMISSION_GRANTED;
        }
    }
    
    /**
     * 判断本应用的辅助功能是否已启用
     * 
     * @param ctx
     * @return
     */
    public static boolean isAccessibilityServiceEnabled(Context ctx)
    {
        // A missing setting leaves 0, which reads as disabled.
        int accessibilityEnabled = 0;
        try
        {
            accessibilityEnabled = Settings.Secure.getInt(ctx.getContentResolver(),
                                                          Settings.Secure.ACCESSIBILITY_ENABLED);
        }
        catch (Settings.SettingNotFoundException e)
        {}
        
        if (accessibilityEnabled == 1)
        {
            String services = Settings.Secure.getString(ctx.getContentResolver(),
                                                        Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            if (services != null)
            {
                // ENABLED_ACCESSIBILITY_SERVICES holds colon-separated component names; a
                // case-insensitive substring match on this package name counts as enabled, so any
                // service of this package matches.
                return services.toLowerCase()
                        .contains(ctx.getPackageName().toLowerCase());
            }
        }
        
        return false;
    }
}
