/*
 * Keeps a wallet's 32-byte seed recoverable with a six-digit PIN. setupPin stretches the PIN with
 * a random salt into a 256-bit key, seals the seed with AES-GCM into a four-line text blob, writes
 * that blob to a shared-storage file, and writes a salt-plus-check record into app-private
 * storage. unlockWithPin reverses this from the blob and then writes the same local record.
 * verifyPin never decrypts anything: it rebuilds the key from the local record's salt and compares
 * check values. The static sLastBlob holds the latest blob, so a failed shared-storage write can
 * be retried or bypassed within the same process.
 */
package cn.wildfirechat.remote.Dao;

import android.content.Context;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Seed backup protected by a 6-digit PIN (PBKDF2 + AES-GCM).
 * Exported to external storage: 00MetaDataWallet/wallet/seed.pin
 * Optional restore from another device/install via PIN.
 */
public final class WalletPinManager {
    private static final String TAG = "WalletPinManager";
    private static final String SANDBOX_DIR = "wallet";
    private static final String SANDBOX_FILE = "pin_meta.dat";
    private static final String EXTERNAL_FILE = "seed.pin";
    /**
     * Return codes of importBackup; only IMPORT_OK means the blob reached the shared-storage file.
     */
    public static final int IMPORT_INVALID = 0;
    public static final int IMPORT_OK = 1;
    public static final int IMPORT_MEMORY_ONLY = 2;
    public static final int PIN_LENGTH = 6;
    /**
     * Base64 without wrapping turns the 16-byte salt into 24 characters and the 12-byte IV into
     * 16. A 32-byte seed plus the 128-bit GCM tag gives 48 bytes of ciphertext, or 64 characters.
     */
    private static final int SALT_LEN = 16;
    private static final int IV_LEN = 12;
    private static final int TAG_BITS = 128;
    /**
     * PBKDF2 round count; changing it changes every derived key, so existing backups and local
     * records would no longer match.
     */
    private static final int ITERATIONS = 120000;
    /**
     * First line of every backup, and the only content check that hasUsableBackup and importBackup
     * make.
     */
    private static final String MAGIC = "WLP1";

    /**
     * Latest blob built by setupPin or accepted by importBackup; unlockWithPin falls back to it
     * when the file is missing or empty. importBackup stores the caller's array itself here, not a
     * copy.
     */
    private static byte[] sLastBlob;
    private static final SecureRandom RANDOM = new SecureRandom();

    private WalletPinManager() {}

    /**
     * Requires exactly six ASCII digits: "012345" passes, while "12345" (too short) and "12a456"
     * fail; digits outside '0' to '9' fail too.
     */
    public static boolean isValidPin(String pin) {
        if (pin == null || pin.length() != PIN_LENGTH) {
            return false;
        }
        for (int i = 0; i < pin.length(); i++) {
            char c = pin.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }

    /** True when the local PIN verify file exists on this device. */
    public static boolean isPinSet(Context context) {
        return sandboxFile(context).isFile();
    }

    /** True when no local PIN is set but a usable external backup exists. */
    public static boolean needsRestore(Context context) {
        return hasUsableBackup() && !isPinSet(context);
    }

    /**
     * Only trims the text and checks the magic prefix; the salt, IV and ciphertext lines are not
     * parsed, so a truncated file still counts here and fails later in unlockWithPin.
     */
    public static boolean hasUsableBackup() {
        byte[] blob = read(externalFile());
        if (blob == null || blob.length == 0) {
            return false;
        }
        try {
            String text = new String(blob, "UTF-8").trim();
            return text.startsWith(MAGIC);
        } catch (Throwable e) {
            return false;
        }
    }

    /** Describes the state of the external backup file. */
    public static String backupStateText() {
        // Checks run from coarsest to finest so the message names the first problem found: missing
        // path, a directory, zero length, then unreadable content or wrong magic.
        File ext = externalFile();
        if (!ext.exists()) {
            return "未找到备份文件 " + ext.getAbsolutePath();
        }
        if (!ext.isFile()) {
            return "备份路径不是一个文件：" + ext.getAbsolutePath();
        }
        if (ext.length() == 0) {
            return "备份文件为空：" + ext.getAbsolutePath();
        }
        if (!hasUsableBackup()) {
            return "备份文件内容无效或读取被拒绝：" + ext.getAbsolutePath();
        }
        return "备份文件正常：" + ext.getAbsolutePath();
    }

    /**
     * First-time setup after seed is created. Writes local verify + external backup.
     */
    public static boolean setupPin(Context context, String pin) throws Exception {
        if (!isValidPin(pin)) {
            throw new IllegalArgumentException("PIN 必须为 6 位数字");
        }
        // The seed must already exist; a null seed or one that is not 32 bytes stops setup before
        // any file is written.
        byte[] seed = WalletKeyManager.getSeed(context);
        if (seed == null || seed.length != 32) {
            throw new IllegalStateException("本机密钥尚未就绪，无法设置 PIN");
        }
        byte[] salt = new byte[SALT_LEN];
        RANDOM.nextBytes(salt);
        // A fresh salt and IV on each setup make two setups with the same PIN produce unrelated
        // blobs.
        byte[] kek = deriveKek(pin, salt);
        byte[] iv = new byte[IV_LEN];
        RANDOM.nextBytes(iv);
        byte[] ciphertext = aes(Cipher.ENCRYPT_MODE, kek, iv, seed);
        byte[] blob = encode(MAGIC, salt, iv, ciphertext);

        // The local record is written first, and a failure here propagates, leaving sLastBlob
        // untouched. Only the shared-storage write below may fail softly, and its outcome is the
        // return value.
        write(sandboxFile(context), verifyRecord(salt, kek));
        sLastBlob = blob;
        boolean externalOk = true;
        try {
            write(externalFile(), blob);
        } catch (Throwable e) {
            externalOk = false;
            Log.w(TAG, "外部 seed.pin 备份写入失败，PIN 仍已生效", e);
        }
        Log.i(TAG, externalOk ? "已设置 6 位 PIN 并备份包裹种子" : "已设置 6 位 PIN，但外部备份未写入");
        return externalOk;
    }

    /**
     * Rewrites the cached blob to the shared-storage file. Returns false when nothing has been
     * cached in this process, since the blob is held only in memory.
     */
    public static boolean retryWriteBackup() {
        byte[] blob = sLastBlob;
        if (blob == null) {
            return false;
        }
        try {
            write(externalFile(), blob);
            Log.i(TAG, "已补写外部 seed.pin 备份");
            return true;
        } catch (Throwable e) {
            Log.w(TAG, "补写外部 seed.pin 备份失败", e);
            return false;
        }
    }

    public static byte[] lastBackupBlob() {
        // Returns a copy so callers cannot alter the cached blob.
        return sLastBlob == null ? null : sLastBlob.clone();
    }

    /**
     * Try to cache/import external seed.pin. Returns 1 when written to the external backup file,
     * 2 when cached in memory only, 0 when invalid.
     */
    public static int importBackup(Context context, byte[] blob) {
        if (blob == null || blob.length == 0) {
            return IMPORT_INVALID;
        }
        boolean valid;
        try {
            // Same magic check as hasUsableBackup, applied to bytes supplied by the caller.
            valid = new String(blob, "UTF-8").trim().startsWith(MAGIC);
        } catch (Throwable e) {
            return IMPORT_INVALID;
        }
        if (!valid) {
            return IMPORT_INVALID;
        }
        // The blob is cached before the write, so if the write fails it stays usable by
        // unlockWithPin for this process; that is the IMPORT_MEMORY_ONLY case.
        sLastBlob = blob;
        try {
            write(externalFile(), blob);
            Log.i(TAG, "已导入 seed.pin 备份，共 " + blob.length + " 字节");
            return IMPORT_OK;
        } catch (Throwable e) {
            Log.w(TAG, "seed.pin 备份无法写入外部目录，仅本次会话可用", e);
            return IMPORT_MEMORY_ONLY;
        }
    }

    public static boolean verifyPin(Context context, String pin) {
        if (!isValidPin(pin)) {
            return false;
        }
        try {
            String stored = readText(sandboxFile(context));
            if (stored == null || stored.isEmpty()) {
                return false;
            }
            // The local file keeps the salt beside the verify value; one written before that takes
            // the salt from the backup file.
            String[] parts = stored.split("\n");
            byte[] salt = parts.length > 1 ? Base64.decode(parts[0], Base64.NO_WRAP) : readSalt(externalFile());
            if (salt == null) {
                return false;
            }
            byte[] kek = deriveKek(pin, salt);
            // The last part is the check value in both layouts. A wrong PIN yields a different key
            // and so a different 24-character value.
            return verifyText(kek).equals(parts[parts.length - 1]);
        } catch (Throwable e) {
            // Any failure, including malformed Base64, is reported as a mismatch rather than
            // thrown.
            Log.e(TAG, "校验 PIN 失败", e);
            return false;
        }
    }

    /**
     * Restore seed from the backup blob and install it on this device.
     */
    public static void unlockWithPin(Context context, String pin) throws Exception {
        if (!isValidPin(pin)) {
            throw new IllegalArgumentException("PIN 必须为 6 位数字");
        }
        File extFile = externalFile();
        // The shared-storage file takes precedence; the cached blob is used only when the file is
        // missing, unreadable or empty.
        byte[] blob = read(extFile);
        if (blob == null || blob.length == 0) {
            blob = sLastBlob;
        }
        if (blob == null || blob.length == 0) {
            if (extFile.isFile()) {
                throw new IllegalStateException("seed.pin 备份文件为空或无读取权限，请点「加载 seed.pin」重新选择备份文件");
            }
            throw new IllegalStateException("未找到 seed.pin 备份文件，请点「加载 seed.pin」选择备份文件");
        }
        String text = new String(blob, "UTF-8");
        String[] lines = text.split("\n");
        // Lines are trimmed before use, so a backup saved with CRLF line ends still parses; lines
        // after the fourth are ignored.
        if (lines.length < 4 || !MAGIC.equals(lines[0].trim())) {
            throw new IllegalStateException("PIN 备份文件格式不正确");
        }
        byte[] salt = Base64.decode(lines[1].trim(), Base64.NO_WRAP);
        byte[] iv = Base64.decode(lines[2].trim(), Base64.NO_WRAP);
        byte[] ciphertext = Base64.decode(lines[3].trim(), Base64.NO_WRAP);
        byte[] kek = deriveKek(pin, salt);
        byte[] seed;
        try {
            // GCM decryption throws when the key or data does not match the tag, so a bad PIN
            // surfaces as IllegalArgumentException. A missing or malformed backup raises
            // IllegalStateException instead, which lets callers tell the two apart.
            seed = aes(Cipher.DECRYPT_MODE, kek, iv, ciphertext);
        } catch (Throwable e) {
            throw new IllegalArgumentException("PIN 不正确");
        }
        if (seed == null || seed.length != 32) {
            throw new IllegalArgumentException("PIN 不正确");
        }
        // The seed is installed before the local record is written, so if installation throws, no
        // new verify record is left behind.
        WalletKeyManager.installSeed(context, seed);
        write(sandboxFile(context), verifyRecord(salt, kek));
        // Runs after installSeed, so the key is fetched with the restored seed already in place.
        GmCrypt.updateKey(WalletKeyManager.getSm4Key(context));
        Log.i(TAG, "已通过 PIN 恢复本机种子");
    }

    /**
     * Produces 32 bytes (256 bits), which gives an AES-256 key. If the SHA-256 variant throws for
     * any reason, the SHA-1 variant is used instead, and its output differs for the same PIN and
     * salt. The spec's password copy is cleared on every path.
     */
    private static byte[] deriveKek(String pin, byte[] salt) throws Exception {
        PBEKeySpec spec = new PBEKeySpec(pin.toCharArray(), salt, ITERATIONS, 256);
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
            return factory.generateSecret(spec).getEncoded();
        } catch (Throwable e) {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            return factory.generateSecret(spec).getEncoded();
        } finally {
            spec.clearPassword();
        }
    }

    private static byte[] aes(int mode, byte[] kek, byte[] iv, byte[] data) throws Exception {
        // The same key and IV serve both directions. Encryption appends the 128-bit tag to the
        // ciphertext, and decryption checks it; any mode other than ENCRYPT_MODE decrypts.
        SecretKey key = new SecretKeySpec(kek, "AES");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        if (mode == Cipher.ENCRYPT_MODE) {
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
        } else {
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
        }
        return cipher.doFinal(data);
    }

    private static String verifyText(byte[] kek) {
        // The key itself is never stored. Only the first 16 bytes of Sm3.hash over the key and a
        // fixed label are kept, and they match only when the PIN reproduces the same key.
        byte[] tag = Sm3.hash(kek, "wallet-pin-verify-v1".getBytes());
        return Base64.encodeToString(Arrays.copyOf(tag, 16), Base64.NO_WRAP);
    }

    /** Local verify file: the salt, then the verify value, Base64 without wrapping. */
    private static byte[] verifyRecord(byte[] salt, byte[] kek) throws Exception {
        // Two lines, salt then check value, which is the layout verifyPin splits on.
        return (Base64.encodeToString(salt, Base64.NO_WRAP) + "\n" + verifyText(kek)).getBytes("UTF-8");
    }

    /** Backup format: magic, salt, iv and ciphertext, one per line, Base64 without wrapping. */
    private static byte[] encode(String magic, byte[] salt, byte[] iv, byte[] ciphertext) throws Exception {
        // Four lines in the order unlockWithPin reads them (0 magic, 1 salt, 2 IV, 3 ciphertext),
        // with no trailing newline.
        String text = magic + "\n"
            + Base64.encodeToString(salt, Base64.NO_WRAP) + "\n"
            + Base64.encodeToString(iv, Base64.NO_WRAP) + "\n"
            + Base64.encodeToString(ciphertext, Base64.NO_WRAP);
        return text.getBytes("UTF-8");
    }

    /**
     * Takes the backup's second line as the salt. Returns null for a missing file, fewer than two
     * lines or bad Base64.
     */
    private static byte[] readSalt(File file) {
        try {
            byte[] blob = read(file);
            if (blob == null) {
                return null;
            }
            String[] lines = new String(blob, "UTF-8").split("\n");
            if (lines.length < 2) {
                return null;
            }
            return Base64.decode(lines[1].trim(), Base64.NO_WRAP);
        } catch (Throwable e) {
            return null;
        }
    }

    private static File sandboxFile(Context context) {
        // Creates the directory so callers can write directly. The mkdirs result is not checked,
        // so a failure shows up later at the write.
        File dir = new File(context.getFilesDir(), SANDBOX_DIR);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir, SANDBOX_FILE);
    }

    private static File externalFile() {
        // Fixed path under the primary shared-storage root, outside the app's private files
        // directory that sandboxFile uses.
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        File dir = new File(root + "/00MetaDataWallet/wallet");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir, EXTERNAL_FILE);
    }

    private static void write(File file, byte[] data) throws Exception {
        // Opens in overwrite mode, replacing any earlier content. The stream is closed even when
        // the write throws, and the exception still propagates.
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
            out.flush();
        } finally {
            out.close();
        }
    }

    private static byte[] read(File file) {
        if (!file.isFile()) {
            return null;
        }
        try {
            FileInputStream in = new FileInputStream(file);
            try {
                // Allocates the reported length up front and stops at the first zero or negative
                // read, so a short read returns an array whose tail stays zero-filled. An I/O
                // error yields null, as does a path that is not a regular file.
                byte[] data = new byte[(int) file.length()];
                int off = 0;
                while (off < data.length) {
                    int n = in.read(data, off, data.length - off);
                    if (n <= 0) {
                        break;
                    }
                    off += n;
                }
                return data;
            } finally {
                in.close();
            }
        } catch (Throwable e) {
            return null;
        }
    }

    private static String readText(File file) {
        byte[] data = read(file);
        if (data == null) {
            return null;
        }
        try {
            // Decoded as UTF-8, matching how verifyRecord encodes the record.
            return new String(data, "UTF-8");
        } catch (Throwable e) {
            return null;
        }
    }
}
