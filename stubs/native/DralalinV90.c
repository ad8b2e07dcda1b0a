/*
 * Stand-in for the reader maker's native library DralalinV90, which cannot be had here.
 * It implements only JniClient.EncodeData(data, key, "1", "0"), the one call the SDK makes:
 * the hex data ('=' read as D, the separator in packed track data) encrypted with the hex key,
 * ECB, through OpenSSL's libcrypto: DES for an 8-byte key, two-key triple DES for 16 bytes.
 * The other two arguments are not used.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/des.h>

static int hexValue(char c) {
    if (c >= '0' && c <= '9') return c - '0';
    if (c >= 'a' && c <= 'f') return c - 'a' + 10;
    if (c >= 'A' && c <= 'F') return c - 'A' + 10;
    if (c == '=') return 0xD;
    return 0;
}

static int fromHex(const char *hex, unsigned char *out) {
    int n = (int) strlen(hex) / 2;
    for (int i = 0; i < n; i++) {
        out[i] = (unsigned char) (hexValue(hex[2 * i]) << 4 | hexValue(hex[2 * i + 1]));
    }
    return n;
}

JNIEXPORT jbyteArray JNICALL Java_com_example_JniClient_EncodeData(JNIEnv *env, jclass cls, jstring jdata,
        jstring jkey, jstring jtag, jstring jsize) {
    const char *data = (*env)->GetStringUTFChars(env, jdata, NULL);
    const char *key = (*env)->GetStringUTFChars(env, jkey, NULL);
    unsigned char keyBytes[16];
    int keyLen = fromHex(key, keyBytes);
    int len = (int) strlen(data) / 2;
    int padded = (len + 7) / 8 * 8;
    unsigned char *in = calloc(padded ? padded : 1, 1);
    unsigned char *out = calloc(padded ? padded : 1, 1);
    fromHex(data, in);
    DES_key_schedule k1, k2;
    DES_set_key_unchecked((const_DES_cblock *) keyBytes, &k1);
    DES_set_key_unchecked((const_DES_cblock *) (keyLen >= 16 ? keyBytes + 8 : keyBytes), &k2);
    for (int i = 0; i < padded; i += 8) {
        if (keyLen >= 16) {
            DES_ecb3_encrypt((const_DES_cblock *) (in + i), (DES_cblock *) (out + i), &k1, &k2, &k1, DES_ENCRYPT);
        } else {
            DES_ecb_encrypt((const_DES_cblock *) (in + i), (DES_cblock *) (out + i), &k1, DES_ENCRYPT);
        }
    }
    jbyteArray result = (*env)->NewByteArray(env, padded);
    (*env)->SetByteArrayRegion(env, result, 0, padded, (const jbyte *) out);
    free(in);
    free(out);
    (*env)->ReleaseStringUTFChars(env, jdata, data);
    (*env)->ReleaseStringUTFChars(env, jkey, key);
    return result;
}
