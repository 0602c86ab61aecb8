package cn.wildfirechat.remote.Dao;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;

/** Database passphrases: one per database file name, derived from the device seed. */
public final class SqlCipherSupport {
    private SqlCipherSupport() {}

    /** Makes sure the seed the passphrases derive from exists. */
    public static void init(Context context) {
        if (context != null) {
            WalletKeyManager.getSeed(context);
        }
    }

    /**
     * The passphrase for the database at path, or null when no seed can be had. It depends on the
     * file name only, so a database moved to another folder keeps its passphrase.
     */
    public static String prepare(Context context, String path) {
        if (context == null || path == null) {
            return null;
        }
        byte[] seed = WalletKeyManager.getSeed(context);
        if (seed == null) {
            return null;
        }
        return GmCrypt.hex(Sm3.hash(seed,
                ("sqlcipher:" + new File(path).getName()).getBytes(StandardCharsets.UTF_8)));
    }

    public static String prepareOrThrow(Context context, String path) {
        String pass = prepare(context, path);
        if (pass == null) {
            throw new IllegalStateException("数据库密钥不可用：" + path);
        }
        return pass;
    }
}
