/*
 * Seals and opens remembered-account payloads with AES-GCM, binding every envelope to the fixed
 * associatedData bytes. seal and unseal are the entry points. Both refuse to run while vault is
 * null, fetch a key through DeviceVault.getKey, and hand off to encryptWithKey or decryptWithKey,
 * which own the envelope format. Every payload passes validatePayload both going in and coming
 * out, so plaintexts are always 1 to 65536 bytes.
 */
package app.base;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public abstract class AccountCrypto {

   /**
    * Fed to updateAAD on both encrypt and decrypt, so an envelope only authenticates when both
    * sides use these exact bytes; changing them makes every existing envelope fail to open.
    */
   public static final byte[] associatedData = "obmedex.local-accounts".getBytes(StandardCharsets.UTF_8);

   /**
    * seal and unseal only test this for null before fetching a key and never read it otherwise.
    */
   public static volatile DeviceVault vault;

   static {
      new SecureRandom();
   }

   /**
    * When the first attempt fails with an error that DeviceVault.shouldReset accepts, this calls
    * DeviceVault.reset and retries exactly once; other failures propagate unchanged. If the retry
    * also fails, the first failure is attached to it as suppressed. An empty envelope or one over
    * 69632 bytes is rejected.
    */
   public static byte[] seal(byte[] payload) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
      validatePayload(payload);
      if (vault == null) {
         throw new IOException("device-bound account vault is unavailable");
      } else {
         byte[] envelope;
         try {
            envelope = encryptWithKey(DeviceVault.getKey(true), payload);
         } catch (Exception failure) {
            if (!DeviceVault.shouldReset(failure)) {
               throw failure;
            }

            DeviceVault.reset();

            try {
               envelope = encryptWithKey(DeviceVault.getKey(true), payload);
            } catch (Exception retryFailure) {
               retryFailure.addSuppressed(failure);
               throw retryFailure;
            }
         }

         if (envelope.length != 0 && envelope.length <= 69632) {
            return envelope;
         } else {
            throw new IOException("account vault returned an invalid envelope");
         }
      }
   }

   /**
    * Checks the envelope size before anything else. Unlike seal, it never retries: when
    * shouldReset accepts the failure it calls reset so later calls start over, but it still
    * rethrows the original failure, with any reset error attached as suppressed.
    */
   public static byte[] unseal(byte[] envelope) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
      if (envelope != null && envelope.length != 0 && envelope.length <= 69632) {
         if (vault == null) {
            throw new IOException("device-bound account vault is unavailable");
         } else {
            byte[] payload;
            try {
               payload = decryptWithKey(DeviceVault.getKey(false), envelope);
            } catch (Exception failure) {
               if (DeviceVault.shouldReset(failure)) {
                  try {
                     DeviceVault.reset();
                  } catch (Exception resetFailure) {
                     failure.addSuppressed(resetFailure);
                  }
               }

               throw failure;
            }

            validatePayload(payload);
            return payload;
         }
      } else {
         throw new IOException("invalid encrypted account envelope");
      }
   }

   /**
    * Requires an AES key; encrypt mode (1) without parameters lets the provider choose the IV,
    * which must be 12 bytes. Example: a 100-byte payload gives 116 ciphertext bytes, including the
    * 16-byte tag that decryptWithKey's 128-bit tag length requires, for an envelope of 2 + 12 +
    * 116 = 130 bytes.
    */
   public static byte[] encryptWithKey(SecretKey secret, byte[] payload) throws IOException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
      if (secret != null && "AES".equalsIgnoreCase(secret.getAlgorithm())) {
         validatePayload(payload);
         byte[] iv = null;
         byte[] ciphertext = null;

         byte[] sealed;
         try {
            Cipher output = Cipher.getInstance("AES/GCM/NoPadding");
            output.init(1, secret);
            iv = output.getIV();
            if (iv == null || iv.length != 12) {
               throw new IOException("account vault provider returned an invalid IV");
            }

            output.updateAAD(associatedData);
            ciphertext = output.doFinal(payload);
            // Layout: format byte, IV length, IV, ciphertext with tag.
            byte[] envelope = new byte[2 + iv.length + ciphertext.length];
            envelope[0] = 1;
            envelope[1] = (byte)iv.length;
            System.arraycopy(iv, 0, envelope, 2, iv.length);
            System.arraycopy(ciphertext, 0, envelope, 2 + iv.length, ciphertext.length);
            sealed = envelope;
            return sealed;
         } finally {
            if (iv != null) {
               Arrays.fill(iv, (byte)0);
            }

            if (ciphertext != null) {
               Arrays.fill(ciphertext, (byte)0);
            }
         }
      } else {
         throw new IOException("invalid account-vault key");
      }
   }

   public static byte[] decryptWithKey(SecretKey secret, byte[] envelope) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
      if (secret != null && "AES".equalsIgnoreCase(secret.getAlgorithm())) {
         // The minimum of 30 is the 2-byte header, the 12-byte IV and a 16-byte tag; the maximum
         // of 65566 is that overhead plus the 65536-byte payload cap.
         if (envelope != null && envelope.length >= 30 && envelope.length <= 65566 && (envelope[0] & 255) == 1) {
            int ivLength = envelope[1] & 255;
            if (ivLength == 12 && envelope.length > 17 + ivLength) {
               byte[] iv = Arrays.copyOfRange(envelope, 2, 2 + ivLength);

               byte[] payload;
               try {
                  Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                  // Decrypt mode (2) with a 128-bit tag: doFinal checks the tag over the
                  // ciphertext and associatedData, and throws instead of returning bytes that fail
                  // the check.
                  cipher.init(2, secret, new GCMParameterSpec(128, iv));
                  cipher.updateAAD(associatedData);
                  payload = cipher.doFinal(envelope, 2 + ivLength, envelope.length - 2 - ivLength);
               } finally {
                  Arrays.fill(iv, (byte)0);
               }

               validatePayload(payload);
               return payload;
            } else {
               throw new IOException("invalid AES account IV");
            }
         } else {
            throw new IOException("invalid AES account envelope");
         }
      } else {
         throw new IOException("invalid account-vault key");
      }
   }

   /**
    * Throws IOException for null, empty or over-65536-byte payloads; the same cap bounds plaintext
    * on both encrypt and decrypt.
    */
   public static void validatePayload(byte[] payload) throws IOException {
      if (payload != null && payload.length != 0 && payload.length <= 65536) {
         ;
      } else {
         throw new IOException("invalid remembered-account payload");
      }
   }
}
