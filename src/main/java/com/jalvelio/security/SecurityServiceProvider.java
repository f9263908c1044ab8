/*
 * Builds SecurityService instances on the JDK's AES/GCM/NoPadding cipher, and every instance draws
 * keys and IVs from the provider's one SecureRandom. Every sealed unit has the same shape: a
 * 12-byte IV, a 16-byte tag, then ciphertext as long as the plaintext. A key list seals several
 * keys together under one IV, after a 2-byte count. A key table seals one key many times, one
 * 60-byte entry per wrapping key. Lookups find an entry by trying to open each one in turn.
 */
package com.jalvelio.security;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Optional;

/**
 * Creates security services on the JDK's AES-GCM.
 */
public class SecurityServiceProvider {
    static final int IV_LENGTH = 12;
    static final int TAG_LENGTH = 16;
    /**
     * 12 + 16 + 32 = 60 bytes, the size of one sealed key.
     */
    private static final int KEY_TABLE_ENTRY = IV_LENGTH + TAG_LENGTH + SecureKey.LENGTH;

    private final SecureRandom random;

    public SecurityServiceProvider(SecureRandom random) {
        this.random = Preconditions.checkNotNull(random, "random");
    }

    /**
     * Each call returns a new service, and all of them share the same SecureRandom.
     */
    public SecurityService create() {
        return new JceSecurityService(random);
    }

    private static final class JceSecurityService implements SecurityService {
        private final SecureRandom random;

        JceSecurityService(SecureRandom random) {
            this.random = random;
        }

        @Override
        public SecureKey createRandomKey() {
            byte[] key = new byte[SecureKey.LENGTH];
            random.nextBytes(key);
            return new SecureKey(key);
        }

        @Override
        public void nextIvGCM(byte[] iv) {
            random.nextBytes(iv);
        }

        @Override
        public int encryptGCM(SecureKey key, byte[] iv, byte[] tag, byte[] input, int inputOffset, int inputLength,
                              byte[] output, int outputOffset) throws IOException {
            try {
                // A new cipher per call: GCM refuses a second encryption with the same key and IV
                // on one cipher, and derived IVs may repeat.
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                // GCMParameterSpec takes the tag length in bits, so 16 bytes becomes 128.
                cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(), "AES"), new GCMParameterSpec(TAG_LENGTH * 8, iv));
                byte[] sealed = cipher.doFinal(input, inputOffset, inputLength);
                // doFinal returns the ciphertext followed by the tag, so 100 input bytes give a
                // 116-byte sealed array: 100 bytes go to output and the last 16 to tag. Input is
                // read into that new array before anything is written, which is why input and
                // output may share one array.
                int length = sealed.length - TAG_LENGTH;
                System.arraycopy(sealed, 0, output, outputOffset, length);
                System.arraycopy(sealed, length, tag, 0, TAG_LENGTH);
                return length;
            } catch (GeneralSecurityException e) {
                throw new IOException("encryption failed", e);
            }
        }

        @Override
        public int decryptGCM(SecureKey key, byte[] iv, byte[] tag, byte[] input, int inputOffset, int inputLength,
                              byte[] output, int outputOffset) throws IOException {
            // JCE expects the tag after the ciphertext, so input and tag are joined into one array
            // first.
            byte[] sealed = new byte[inputLength + TAG_LENGTH];
            System.arraycopy(input, inputOffset, sealed, 0, inputLength);
            System.arraycopy(tag, 0, sealed, inputLength, TAG_LENGTH);
            try {
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(), "AES"), new GCMParameterSpec(TAG_LENGTH * 8, iv));
                return cipher.doFinal(sealed, 0, sealed.length, output, outputOffset);
            } catch (AEADBadTagException e) {
                throw new CipherDecryptionException("data does not decrypt with the key", e);
            } catch (GeneralSecurityException e) {
                throw new IOException("decryption failed", e);
            }
        }

        @Override
        public byte[] encryptKeyList(SecureKey key, ImmutableList<SecureKey> keys) throws IOException {
            // Needs at least one key, and no more than the signed 16-bit count written below can
            // hold.
            Preconditions.checkArgument(!keys.isEmpty() && keys.size() <= Short.MAX_VALUE, "key count %s", keys.size());
            // For example, 3 keys give 2 + 12 + 16 + 96 = 126 bytes.
            byte[] result = new byte[2 + IV_LENGTH + TAG_LENGTH + SecureKey.LENGTH * keys.size()];
            ByteBuffer buffer = ByteBuffer.wrap(result);
            // ByteBuffer writes the count big-endian into the first two bytes.
            buffer.putShort((short) keys.size());
            byte[] plain = new byte[SecureKey.LENGTH * keys.size()];
            for (int i = 0; i < keys.size(); i++) {
                System.arraycopy(keys.get(i).getBytes(), 0, plain, i * SecureKey.LENGTH, SecureKey.LENGTH);
            }
            // All the keys are sealed as one unit under a single IV and tag, right after the
            // count.
            seal(key, plain, result, 2);
            return result;
        }

        @Override
        public ImmutableList<SecureKey> decryptKeyList(SecureKey key, byte[] input, short keyCount) throws IOException {
            Preconditions.checkArgument(keyCount > 0, "key count %s", keyCount);
            // input starts at the IV, so the caller has already read the count and passes it in;
            // the 32 * keyCount bytes are opened as one unit, so a wrong key fails the whole list.
            byte[] plain = open(key, input, 0, SecureKey.LENGTH * keyCount);
            ImmutableList.Builder<SecureKey> keys = ImmutableList.builder();
            for (int i = 0; i < keyCount; i++) {
                // Splits the plaintext into consecutive 32-byte keys, in the order they were
                // sealed.
                keys.add(new SecureKey(Arrays.copyOfRange(plain, i * SecureKey.LENGTH, (i + 1) * SecureKey.LENGTH)));
            }
            return keys.build();
        }

        @Override
        public byte[] encryptKeyTable(SecureKey key, ImmutableList<SecureKey> wrappingKeys) throws IOException {
            // For example, 2 wrapping keys give a 120-byte table with entries at 0 and 60; an
            // empty list gives an empty table.
            byte[] table = new byte[KEY_TABLE_ENTRY * wrappingKeys.size()];
            for (int i = 0; i < wrappingKeys.size(); i++) {
                // Each entry gets its own fresh IV, even though every entry seals the same key.
                seal(wrappingKeys.get(i), key.getBytes(), table, i * KEY_TABLE_ENTRY);
            }
            return table;
        }

        @Override
        public Optional<SecureKey> decryptKey(byte[] keyTable, int length, SecureKey key) throws IOException {
            // The matching entry is decrypted twice: once inside findEntry and again here to get
            // the key bytes.
            int entry = findEntry(keyTable, length, key);
            return entry < 0 ? Optional.empty()
                    : Optional.of(new SecureKey(open(key, keyTable, entry, SecureKey.LENGTH)));
        }

        @Override
        public boolean checkKey(byte[] keyTable, int length, SecureKey key) throws IOException {
            return findEntry(keyTable, length, key) >= 0;
        }

        @Override
        public byte[] changeKey(byte[] keyTable, int length, SecureKey oldKey, SecureKey newKey)
                throws IOException, KeyNotFoundException {
            // Only the first entry that oldKey opens is replaced.
            int entry = findEntry(keyTable, length, oldKey);
            if (entry < 0) {
                throw new KeyNotFoundException("no key table entry opens with the key");
            }
            // Works on a copy of the first length bytes, so keyTable is not changed and every
            // other entry stays as it was.
            byte[] table = Arrays.copyOf(keyTable, length);
            // Reseals the same key under newKey with a fresh IV, in the same 60-byte slot.
            seal(newKey, open(oldKey, keyTable, entry, SecureKey.LENGTH), table, entry);
            return table;
        }

        /** The offset of the first entry that key opens, or -1. */
        private int findEntry(byte[] keyTable, int length, SecureKey key) throws IOException {
            // Steps through whole 60-byte entries while a full entry still fits: length 130 tries
            // offsets 0 and 60 and ignores the last 10 bytes, and length 0 finds nothing.
            for (int offset = 0; offset + KEY_TABLE_ENTRY <= length; offset += KEY_TABLE_ENTRY) {
                try {
                    // Only a tag mismatch moves on to the next entry; any other IOException ends
                    // the search and propagates.
                    open(key, keyTable, offset, SecureKey.LENGTH);
                    return offset;
                } catch (CipherDecryptionException e) {
                    // not this entry's key
                }
            }
            return -1;
        }

        /** Writes IV, tag and the encrypted plain at offset of target. */
        private void seal(SecureKey key, byte[] plain, byte[] target, int offset) throws IOException {
            byte[] iv = new byte[IV_LENGTH];
            byte[] tag = new byte[TAG_LENGTH];
            // Draws a fresh random IV for each seal.
            nextIvGCM(iv);
            // Writes the ciphertext 28 bytes past offset, then fills those 28 bytes with the IV
            // and tag; target needs room for 28 + plain.length bytes from offset.
            encryptGCM(key, iv, tag, plain, 0, plain.length, target, offset + IV_LENGTH + TAG_LENGTH);
            System.arraycopy(iv, 0, target, offset, IV_LENGTH);
            System.arraycopy(tag, 0, target, offset + IV_LENGTH, TAG_LENGTH);
        }

        /** Opens an IV, tag and length encrypted bytes at offset of source. */
        private byte[] open(SecureKey key, byte[] source, int offset, int length) throws IOException {
            byte[] plain = new byte[length];
            // Takes the IV at offset and the tag right after it, then decrypts length bytes
            // starting 28 bytes past offset.
            decryptGCM(key, Arrays.copyOfRange(source, offset, offset + IV_LENGTH),
                    Arrays.copyOfRange(source, offset + IV_LENGTH, offset + IV_LENGTH + TAG_LENGTH),
                    source, offset + IV_LENGTH + TAG_LENGTH, length, plain, 0);
            return plain;
        }

        @Override
        public void close() {
            // Ciphers are made per call and hold no native resources.
        }
    }
}
