package cn.wildfirechat.remote.Dao;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * SM4 field encryption for the wallet databases.
 * <p>
 * Stored form: {@code SM4:<check>:<base64(iv || SM4-CBC-PKCS7)>:<tag>}, where check is 4 bytes of
 * HMAC-SM3(key, "check") in hex (tells which key wrote it without the tag) and tag is 16 bytes of
 * HMAC-SM3 over {@code <check>:<data>} in hex. Older forms, still read: {@code GMD:} in place of
 * {@code SM4:}, and either marker without the tag.
 */
public final class GmCrypt {
    private static final String TAG = "GmCrypt";
    private static final String MARK = "SM4:";
    private static final String OLD_MARK = "GMD:";
    private static final int BLOCK = 16;
    private static final SecureRandom RANDOM = new SecureRandom();

    private static volatile Keys sKeys;

    private GmCrypt() {}

    /** Takes the data key from WalletKeyManager; cheap to repeat. */
    public static void init(Context context) {
        if (context == null) {
            return;
        }
        byte[] key = WalletKeyManager.getSm4Key(context);
        Keys k = sKeys;
        if (key != null && (k == null || !Arrays.equals(k.enc, key))) {
            sKeys = new Keys(key);
        }
    }

    public static boolean isReady() {
        return sKeys != null;
    }

    public static void updateKey(byte[] sm4Key) {
        sKeys = new Keys(sm4Key);
    }

    public static String enc(String plain) {
        Keys k = sKeys;
        if (plain == null || k == null) {
            return null;
        }
        try {
            byte[] iv = new byte[BLOCK];
            RANDOM.nextBytes(iv);
            byte[] ct = sm4(true, k.enc, iv, plain.getBytes(StandardCharsets.UTF_8));
            byte[] data = new byte[iv.length + ct.length];
            System.arraycopy(iv, 0, data, 0, iv.length);
            System.arraycopy(ct, 0, data, iv.length, ct.length);
            String body = k.check + ":" + Base64.encodeToString(data, Base64.NO_WRAP);
            return MARK + body + ":" + tag(k, body);
        } catch (Throwable e) {
            Log.w(TAG, "enc failed: " + e);
            return null;
        }
    }

    /** null for null; a value that is not ciphertext comes back unchanged; unreadable ciphertext gives null. */
    public static String dec(String s) {
        return decWith(sKeys, s);
    }

    /** Like dec, under the given 16-byte key. */
    public static String decWith(byte[] key, String s) {
        return decWith(key == null || key.length != BLOCK ? null : new Keys(key), s);
    }

    private static String decWith(Keys k, String s) {
        if (s == null) {
            return null;
        }
        String[] p = parse(s);
        if (p == null) {
            return s;
        }
        if (k == null || !k.check.equals(p[0])) {
            return null;
        }
        if (p[2] != null && !MessageDigest.isEqual(
                tag(k, p[0] + ":" + p[1]).getBytes(StandardCharsets.US_ASCII),
                p[2].getBytes(StandardCharsets.US_ASCII))) {
            return null;
        }
        try {
            byte[] data = Base64.decode(p[1], Base64.NO_WRAP);
            byte[] plain = sm4(false, k.enc, Arrays.copyOf(data, BLOCK),
                    Arrays.copyOfRange(data, BLOCK, data.length));
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Throwable e) {
            return null;
        }
    }

    public static String encInt(int v) {
        return enc(String.valueOf(v));
    }

    public static String encLong(long v) {
        return enc(String.valueOf(v));
    }

    public static String encDouble(double v) {
        return enc(String.valueOf(v));
    }

    public static int decInt(String s, int def) {
        String v = dec(s);
        try {
            return v == null ? def : Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static long decLong(String s, long def) {
        String v = dec(s);
        try {
            return v == null ? def : Long.parseLong(v.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** Reads encInt, encLong and encDouble output alike. */
    public static double decDouble(String s, double def) {
        String v = dec(s);
        try {
            return v == null ? def : Double.parseDouble(v.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** Any of the three stored forms, under any key. */
    public static boolean isEncrypted(String s) {
        return parse(s) != null;
    }

    /** Ciphertext written under the current key (told by its key check, with or without a tag). */
    public static boolean isCurrentKey(String s) {
        String[] p = parse(s);
        Keys k = sKeys;
        return p != null && k != null && k.check.equals(p[0]);
    }

    /** Ciphertext that carries an HMAC-SM3 tag. */
    public static boolean hasIntegrity(String s) {
        String[] p = parse(s);
        return p != null && p[2] != null;
    }

    /** Equality token: the same for the same field, value and key; null when the key is not ready. */
    public static String eqToken(String field, String value) {
        Keys k = sKeys;
        if (k == null || field == null || value == null) {
            return null;
        }
        return hex(hmacSm3(k.tok, (field + "\u0000" + value).getBytes(StandardCharsets.UTF_8)));
    }

    /** The search index key, fixed for a given data key; null when the key is not ready. */
    public static byte[] deriveSearchIndexKey() {
        Keys k = sKeys;
        return k == null ? null : hmacSm3(k.enc, bytes("gmcrypt:search-index"));
    }

    public static byte[] hmacSm3(byte[] key, byte[] data) {
        return Sm3.hash(key, data);
    }

    public static void onWriteRejected(String where) {
        Log.w(TAG, "write rejected, field encryption unavailable: " + where);
    }

    /** {check, data, tag or null}, or null when s is not one of the stored forms. */
    private static String[] parse(String s) {
        if (s == null || !(s.startsWith(MARK) || s.startsWith(OLD_MARK))) {
            return null;
        }
        String[] p = s.substring(MARK.length()).split(":", -1);
        if (p.length < 2 || p.length > 3 || !isHex(p[0], 8) || (p.length == 3 && !isHex(p[2], 32))) {
            return null;
        }
        try {
            int n = Base64.decode(p[1], Base64.NO_WRAP).length;
            if (n < 2 * BLOCK || n % BLOCK != 0) {
                return null;
            }
        } catch (IllegalArgumentException e) {
            return null;
        }
        return new String[]{p[0], p[1], p.length == 3 ? p[2] : null};
    }

    private static boolean isHex(String s, int len) {
        if (s.length() != len) {
            return false;
        }
        for (int i = 0; i < len; i++) {
            if (Character.digit(s.charAt(i), 16) < 0) {
                return false;
            }
        }
        return true;
    }

    private static String tag(Keys k, String body) {
        return hex(Arrays.copyOf(hmacSm3(k.mac, body.getBytes(StandardCharsets.UTF_8)), 16));
    }

    private static byte[] sm4(boolean encrypt, byte[] key, byte[] iv, byte[] in) throws Exception {
        PaddedBufferedBlockCipher c = new PaddedBufferedBlockCipher(
                CBCBlockCipher.newInstance(new SM4Engine()), new PKCS7Padding());
        c.init(encrypt, new ParametersWithIV(new KeyParameter(key), iv));
        byte[] out = new byte[c.getOutputSize(in.length)];
        int n = c.processBytes(in, 0, in.length, out, 0);
        n += c.doFinal(out, n);
        return Arrays.copyOf(out, n);
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte x : b) {
            sb.append(Character.forDigit((x >> 4) & 0xF, 16)).append(Character.forDigit(x & 0xF, 16));
        }
        return sb.toString();
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /** The data key and the keys derived from it for tags, checks and tokens. */
    private static final class Keys {
        final byte[] enc;
        final byte[] mac;
        final byte[] tok;
        final String check;

        Keys(byte[] key) {
            enc = key.clone();
            mac = hmacSm3(key, bytes("gmcrypt:mac"));
            tok = hmacSm3(key, bytes("gmcrypt:eq-token"));
            check = hex(Arrays.copyOf(hmacSm3(key, bytes("gmcrypt:check")), 4));
        }
    }
}
