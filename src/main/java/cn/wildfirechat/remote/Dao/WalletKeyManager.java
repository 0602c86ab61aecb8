package cn.wildfirechat.remote.Dao;

import android.content.Context;
import android.util.Log;

import org.bouncycastle.crypto.digests.SM3Digest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * The device's 32-byte seed, kept in the app's private files (wallet/seed.key). Every wallet key
 * derives from it: the SM4 field key here, the database passphrases in SqlCipherSupport.
 */
public final class WalletKeyManager {
    private static final String TAG = "WalletKeyManager";
    private static final String DIR = "wallet";
    private static final String SEED_FILE = "seed.key";
    private static final int SEED_LEN = 32;
    private static final byte[] SM4_LABEL = "wallet-sm4-data-key-v1".getBytes(StandardCharsets.UTF_8);
    private static final SecureRandom RANDOM = new SecureRandom();

    private WalletKeyManager() {}

    /** The seed, made on first use; null when it cannot be read or written. */
    public static synchronized byte[] getSeed(Context context) {
        File f = seedFile(context);
        if (f.exists()) {
            // A damaged seed is not replaced: a new one would orphan the data under the old one.
            byte[] seed = read(f);
            return seed != null && seed.length == SEED_LEN ? seed : null;
        }
        byte[] seed = new byte[SEED_LEN];
        RANDOM.nextBytes(seed);
        try {
            write(f, seed);
        } catch (IOException e) {
            Log.e(TAG, "种子写入失败", e);
            return null;
        }
        return seed;
    }

    /** Replaces the device seed (PIN restore). */
    public static synchronized void installSeed(Context context, byte[] seed) throws IOException {
        write(seedFile(context), seed);
    }

    /** The 16-byte SM4 data key: SM3(seed || label), first 16 bytes; null without a seed. */
    public static byte[] getSm4Key(Context context) {
        byte[] seed = getSeed(context);
        if (seed == null) {
            return null;
        }
        SM3Digest d = new SM3Digest();
        d.update(seed, 0, seed.length);
        d.update(SM4_LABEL, 0, SM4_LABEL.length);
        byte[] out = new byte[d.getDigestSize()];
        d.doFinal(out, 0);
        return Arrays.copyOf(out, 16);
    }

    private static File seedFile(Context context) {
        File dir = new File(context.getFilesDir(), DIR);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir, SEED_FILE);
    }

    private static void write(File f, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
    }

    private static byte[] read(File f) {
        try {
            FileInputStream in = new FileInputStream(f);
            try {
                byte[] data = new byte[(int) f.length()];
                int off = 0;
                while (off < data.length) {
                    int n = in.read(data, off, data.length - off);
                    if (n <= 0) {
                        return null;
                    }
                    off += n;
                }
                return data;
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "种子读取失败", e);
            return null;
        }
    }
}
