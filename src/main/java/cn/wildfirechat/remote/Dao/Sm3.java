/*
 * Computes a keyed HMAC with SM3 as the digest rather than a bare hash, building a fresh HMac on
 * each call; GmCrypt and SqlCipherSupport derive their keys, tags and passphrases from it.
 */
package cn.wildfirechat.remote.Dao;

import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;

/** SM3 helpers. */
public final class Sm3 {
    private Sm3() {}

    /** HMAC-SM3 of data under key (32 bytes). */
    public static byte[] hash(byte[] key, byte[] data) {
        HMac mac = new HMac(new SM3Digest());
        mac.init(new KeyParameter(key));
        mac.update(data, 0, data.length);
        byte[] out = new byte[mac.getMacSize()];
        mac.doFinal(out, 0);
        return out;
    }
}
