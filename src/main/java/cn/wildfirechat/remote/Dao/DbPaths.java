package cn.wildfirechat.remote.Dao;

import android.os.Environment;

import java.io.File;

public final class DbPaths {
    public static final String DIR =
            Environment.getExternalStorageDirectory().getAbsolutePath() + "/00MetaDataWallet/dbsave";

    private DbPaths() {}

    /**
     * If the target file is missing, the legacy file is copied in, and it is deleted only after a
     * verified copy. On failure the partial copy is removed and the legacy path is returned, so the
     * data is used where it is and the move is tried again on the next call.
     */
    public static String file(String dbName) {
        File d = new File(DIR);
        if (!d.exists()) d.mkdirs();
        File target = new File(d, dbName);
        if (!target.exists()) {
            File legacy = new File(
                    Environment.getExternalStorageDirectory().getAbsolutePath() + "/00MetaDataWallet",
                    dbName);
            if (legacy.isFile()) {
                if (copy(legacy, target)) legacy.delete();
                else { target.delete(); return legacy.getAbsolutePath(); }
            }
        }
        return target.getAbsolutePath();
    }

    private static boolean copy(File src, File dst) {
        java.io.FileInputStream in = null; java.io.FileOutputStream out = null;
        try {
            in  = new java.io.FileInputStream(src);
            out = new java.io.FileOutputStream(dst);
            byte[] buf = new byte[8192]; int len;
            while ((len = in.read(buf)) > 0) out.write(buf, 0, len);
            out.flush();
            out.close(); out = null; in.close(); in = null;
            // Equal length is the only check that the copy is complete.
            return dst.length() == src.length();
        } catch (Throwable t) { return false; }
        finally {
            if (out != null) try { out.close(); } catch (Throwable ignored) {}
            if (in  != null) try { in.close();  } catch (Throwable ignored) {}
        }
    }
}
