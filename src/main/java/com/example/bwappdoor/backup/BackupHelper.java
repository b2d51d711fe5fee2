/*
 * Moves the app's JSON configuration between its private files directory and a fixed copy on
 * external storage, reads and writes that configuration as a FolderStore, and converts an older
 * SQLite database into folders. All paths are hard-coded, so the methods rely on the package's
 * data directory under /data/data and on /sdcard being writable. backupData and restoreBackup copy
 * bytes unchanged in opposite directions, and only a successful restore calls cloud.needInit().
 * loadConfig and saveConfig parse and write the same bwappdoor.json that the copies move. Outcomes
 * come back as Chinese status messages, wrapped in a BackupResult for restore and import.
 */
package com.example.bwappdoor.backup;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.example.bwappdoor.Cloud;
import com.example.bwappdoor.folder.Folder;
import com.example.bwappdoor.folder.FolderStore;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

import org.json.JSONObject;

public final class BackupHelper
{
    /**
     * Returns a user-facing message instead of throwing; an existing backup file is overwritten on
     * each call.
     */
    public static String backupData()
    {
        String msg;
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        final File config = new File("/data/data/com.example.bwappdoor/files/bwappdoor.json");
        if (config.exists())
        {
            final File path = new File("/sdcard/bwappdoor");
            try
            {
                if (!path.exists())
                {
                    // The result of mkdir is ignored; a failure surfaces when FileOutputStream
                    // opens the backup file and lands in the catch.
                    path.mkdir();
                }
                final File bak = new File(
                        "/sdcard/bwappdoor/bwappdoor.bak");
                bis = new BufferedInputStream(
                                              new FileInputStream(config));
                bos = new BufferedOutputStream(new FileOutputStream(bak));
                final byte[] buf = new byte[1024];
                int read;
                // Copies in 1 KB chunks until read returns -1 at end of stream; for example a
                // 2500-byte config is copied as 1024, 1024 and 452 bytes.
                while ((read = bis.read(buf)) > 0)
                {
                    bos.write(buf, 0, read);
                }
                bos.flush();
                msg = "备份完成";
            }
            catch (final Exception e)
            {
                e.printStackTrace();
                msg = "备份时遇到错误";
            }
            finally
            {
                // Each stream is closed separately so a failure closing one still lets the other
                // close; close errors are ignored because the message is already decided.
                if (bis != null)
                {
                    try
                    {
                        bis.close();
                    }
                    catch (IOException e)
                    {
                    }
                }
                if (bos != null)
                {
                    try
                    {
                        bos.close();
                    }
                    catch (IOException e)
                    {
                    }
                }
            }
        }
        else
        {
            msg = "没有数据可备份";
        }
        return msg;
    }
    
    public static BackupResult restoreBackup(final Cloud cloud)
    {
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        final File bak = new File("/sdcard/bwappdoor/bwappdoor.bak");
        // success stays false unless the whole copy completes, while message is set on every path.
        final BackupResult result = new BackupResult();
        if (bak.exists())
        {
            final File filesDir = new File("/data/data/com.example.bwappdoor/files");
            try
            {
                if (!filesDir.exists())
                {
                    filesDir.mkdir();
                }
                final File config = new File("/data/data/com.example.bwappdoor/files/bwappdoor.json");
                
                bis = new BufferedInputStream(new FileInputStream(
                        bak));
                bos = new BufferedOutputStream(new FileOutputStream(
                        config));
                final byte[] buf = new byte[1024];
                int read;
                while ((read = bis.read(buf)) > 0)
                {
                    bos.write(buf, 0, read);
                }
                bos.flush();
                result.message = "恢复完成";
                result.success = true;
                // Reached only after a complete copy, so a failed restore does not call needInit,
                // although the config file was already truncated when FileOutputStream opened it.
                cloud.needInit();
            }
            catch (final Exception e)
            {
                e.printStackTrace();
                result.message = "恢复时遇到错误";
            }
            finally
            {
                if (bis != null)
                {
                    try
                    {
                        bis.close();
                    }
                    catch (IOException e)
                    {
                    }
                }
                if (bos != null)
                {
                    try
                    {
                        bos.close();
                    }
                    catch (IOException e)
                    {
                    }
                }
            }
        }
        else
        {
            result.message = "没有数据可恢复";
        }
        return result;
    }
    
    /**
     * 从文件读取配置
     */
    public static FolderStore loadConfig()
    {
        FolderStore store;
        BufferedReader reader = null;
        JSONObject object = null;
        
        final File config = new File(
                "/data/data/com.example.bwappdoor/files/bwappdoor.json");
        // A missing file, an unreadable file and invalid JSON all leave object null and yield an
        // empty FolderStore, so callers always get a store and cannot tell these cases apart.
        if (config.exists())
        {
            final StringBuilder builder = new StringBuilder();
            try
            {
                reader = new BufferedReader(
                                            new InputStreamReader(
                                                    new FileInputStream(config)));
                String line;
                while ((line = reader.readLine()) != null)
                {
                    // readLine drops line terminators, so lines are joined without them, which
                    // JSON parsing does not need.
                    builder.append(line);
                }
                object = new JSONObject(builder.toString());
                
            }
            catch (final Exception e)
            {}
            finally
            {
                if (reader != null)
                {
                    try
                    {
                        reader.close();
                    }
                    catch (IOException e)
                    {}
                }
            }
        }
        
        if (object != null)
        {
            store = new FolderStore(object);
        }
        else
        {
            store = new FolderStore();
        }
        return store;
    }
    
    /**
     * 保存配置到文件
     */
    public static boolean saveConfig(final Context cxt, final FolderStore store)
    {
        // Becomes true only when the whole JSON text was written and flushed; the file is
        // truncated and rewritten, not appended to.
        boolean result = false;
        
        BufferedWriter writer = null;
        final File filesDir = new File("/data/data/com.example.bwappdoor/files");
        if (!filesDir.exists())
        {
            filesDir.mkdir();
        }
        final File config = new File(
                "/data/data/com.example.bwappdoor/files/bwappdoor.json");
        // toJson runs before the file is opened and outside the try, so an exception there reaches
        // the caller and leaves the existing config file untouched.
        final JSONObject object = store.toJson();
        try
        {
            writer = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(config)));
            writer.write(object.toString());
            writer.flush();
            result = true;
        }
        catch (final Exception e)
        {}
        finally
        {
            if (writer != null)
            {
                try
                {
                    writer.close();
                }
                catch (IOException e)
                {}
            }
        }
        return result;
    }
    
    /**
     * Rebuilds the folder list from the old database and replaces the current folders and opened
     * folders. Query errors are not caught and reach the caller.
     */
    public static BackupResult importFromOldDb(final Cloud cloud)
    {
        final BackupResult result = new BackupResult();
        
        final File oldDb = new File("/data/data/com.example.bwappdoor/databases/bwappdoor.db");
        if (oldDb.exists())
        {
            // Reached only when the file exists, so this opens the old database rather than
            // creating one.
            final SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(oldDb,
                                                                          null);
            final Cursor dirCursor = db.rawQuery("select * from blackdoordir",
                                                 null);
            final Cursor pkgCursor = db.rawQuery("select * from blackdoor",
                                                 null);
            final ArrayList<Folder> folders = new ArrayList<Folder>();
            // For each blackdoordir row the whole blackdoor cursor is rescanned, and rows whose
            // parentdir equals that directory's indexid become child entries holding only a
            // package name; a directory with indexid "3" collects every package whose parentdir is
            // "3". The cost grows with directories times packages.
            if (dirCursor.moveToFirst())
            {
                do
                {
                    final Folder folder = new Folder();
                    folder.setLabel(dirCursor.getString(dirCursor.getColumnIndex("dirname")));
                    final ArrayList<Folder> apps = new ArrayList<Folder>();
                    final String indexId = dirCursor.getString(dirCursor.getColumnIndex("indexid"));
                    if (pkgCursor.moveToFirst())
                    {
                        do
                        {
                            final String parentDir = pkgCursor.getString(pkgCursor.getColumnIndex("parentdir"));
                            if (parentDir != null && parentDir.equals(indexId))
                            {
                                final Folder app = new Folder();
                                app.setPackageName(pkgCursor.getString(pkgCursor.getColumnIndex("packagename")));
                                apps.add(app);
                            }
                        } while (pkgCursor.moveToNext());
                    }
                    folder.setApps(apps);
                    folders.add(folder);
                } while (dirCursor.moveToNext());
            }
            
            // A second pass appends packages with a null parentdir as top-level entries, so the
            // list holds all directories first, then loose apps in table order.
            if (pkgCursor.moveToFirst())
            {
                do
                {
                    
                    final String parentDir = pkgCursor.getString(pkgCursor.getColumnIndex("parentdir"));
                    if (parentDir == null)
                    {
                        final Folder app = new Folder();
                        app.setPackageName(pkgCursor.getString(pkgCursor.getColumnIndex("packagename")));
                        folders.add(app);
                    }
                } while (pkgCursor.moveToNext());
            }
            
            dirCursor.close();
            pkgCursor.close();
            db.close();
            
            // The lists are replaced only after both cursors and the database are closed, so
            // nothing changes if a query throws earlier.
            cloud.getData().setFolders(folders);
            // Opened folders are cleared, so the import fully replaces existing data.
            cloud.getData().setOpenedFolders(new ArrayList<Folder>());
            cloud.saveData();
            
            result.success = true;
            result.message = "导入完毕";
            
        }
        else
        {
            result.message = "没有找到旧版数据";
        }
        return result;
    }
    
    /**
     * Result holder; restoreBackup and importFromOldDb set message whenever they return, and set
     * success only when the operation completes.
     */
    public static class BackupResult
    {
        public String message;
        public boolean success;
    }
}
