/*
 * Adapts an IUltralight card to the ICardLite interface. Writes pass page data straight to the
 * card, and reads fetch a page block and trim it to the requested 1 to 16 bytes. Authentication
 * chooses a path by card type: key authentication for Ultralight C, password-plus-PACK checking
 * for the EV1 variants, and a silent return for any other type. Most methods also update the
 * static counters opCounter and opIndex, which all instances share. Messages come from
 * decodeString, which reads the decodeChars table that the static initializer fills before any
 * method runs.
 */
package com.ralvelor.nfclib.lite;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.defaultimpl.KeyData;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.ICardLite;
import com.ralvelor.nfclib.interfaces.ILogger;
import com.ralvelor.nfclib.interfaces.IReader;
import com.ralvelor.nfclib.ultralight.IUltralight;
import com.ralvelor.nfclib.ultralight.IUltralightC;
import com.ralvelor.nfclib.ultralight.IUltralightEV1;

import java.util.Arrays;

import javax.crypto.spec.SecretKeySpec;

final class UltralightCardWrapper implements ICardLite {
   /**
    * Character table that decodeString copies ranges from; assigned only by initDecodeChars.
    */
   private static char[] decodeChars;
   /**
    * Shared by every instance and rewritten modulo 128 by most methods, so it stays in 0..127.
    */
   private static int opCounter = 1;
   /**
    * Stands in as the Ultralight C key when the caller passes a null key.
    */
   private static final byte[] emptyBytes;
   /**
    * Four 0xFF bytes, used as the EV1 password when the key is null.
    */
   private static byte[] defaultPwd;
   /**
    * PACK expected from the card when the key is null and defaultPwd is sent.
    */
   private static byte[] defaultPack;
   private static int opIndex;
   /**
    * Card that receives every read, write, authentication and getter call.
    */
   private IUltralight ultralight = null;
   private CustomModules modules;

   static {
      // Runs first so decodeChars is set before any later code can reach decodeString.
      initDecodeChars();
      emptyBytes = new byte[]{};
      defaultPwd = new byte[]{-1, -1, -1, -1};
      defaultPack = new byte[]{0, 0};
      int step = opCounter + 53;
      opIndex = step % 128;
      if (step % 2 != 0) {
         int trap = 87 / 0;
      }
   }

   /**
    * Stores both references without checks, so a null card surfaces only on the first delegated
    * call.
    */
   UltralightCardWrapper(IUltralight ultralight, CustomModules modules) {
      this.ultralight = ultralight;
      this.modules = modules;
   }

   @Override
   public final void write(int page, byte[] data) {
      int step = opIndex + 111;
      opCounter = step % 128;
      if (step % 2 == 0) {
         int trap = 15 / 0;
      }
      // A null buffer is rejected before reaching the card; the page number is passed on
      // unchecked.
      if (data == null) {
         throw new UsageException(decodeString("", new int[]{}, false).intern());
      }
      this.ultralight.write(page, data);
      step = opCounter + 15;
      opIndex = step % 128;
      if (step % 2 == 0) {
         return;
      }
      int trap = 33 / 0;
   }

   @Override
   public final byte[] read(int page, int length) {
      // A length of 0 or above 16 ends in UsageException; a negative length reaches
      // Arrays.copyOfRange, which throws IllegalArgumentException.
      if (length <= 16) {
         int step = opCounter + 65;
         opIndex = step % 128;
         if (step % 2 != 0) {
            int trap = 10 / 0;
         }
         if (length != 0) {
            // Keeps only the first length bytes of the block, so length 4 returns bytes 0..3 of a
            // 16-byte read; a shorter block is padded with zeros by copyOfRange.
            byte[] result = Arrays.copyOfRange(this.ultralight.read(page), 0, length);
            step = opCounter + 75;
            opIndex = step % 128;
            int parity = step % 2;
            return result;
         }
      }
      throw new UsageException(decodeString("", new int[]{}, true).intern());
   }

   @Override
   public final void authenticate(int keyNo, byte[] key) {
      CardType type = this.ultralight.getType();
      CardType ultralightC = CardType.UltralightC;
      int marker = 16;
      if (type == ultralightC) {
         if (key != null) {
            // Keys shorter than 16 bytes are rejected; longer keys go into SecretKeySpec whole.
            if (key.length < 16) {
               throw new UsageException(decodeString("", new int[]{}, true).intern());
            }
         } else {
            key = emptyBytes;
            int step = opCounter + 59;
            opIndex = step % 128;
            int parity = step % 2;
         }
         // The cast to IUltralightC relies on the type check above.
         KeyData keyData = new KeyData();
         keyData.setKey(new SecretKeySpec(key, decodeString("", new int[]{}, false).intern()));
         ((IUltralightC) this.ultralight).authenticate(keyData);
         return;
      }

      // Only EV1 variants support password authentication; other types are ignored.
      if ((this.ultralight.getType() == CardType.UltralightEV1_11 ? 3 : marker) != 3) {
         int step = opIndex + 77;
         opCounter = step % 128;
         if (step % 2 == 0) {
            CardType currentType = this.ultralight.getType();
            CardType ev1Type = CardType.UltralightEV1_21;
            int trap = ((Object[]) null).length;
            if (currentType != ev1Type) {
               return;
            }
         } else if (this.ultralight.getType() != CardType.UltralightEV1_21) {
            return;
         }
      }

      byte[] expectedPack;
      byte[] password;
      if (key != null) {
         // At least 6 bytes are required, so the password is never shorter than 4 bytes; a 6-byte
         // key gives PACK key[0..1] and password key[2..5].
         if (key.length < 6) {
            throw new UsageException(decodeString("", new int[]{}, false).intern());
         }
         // Input layout: 2 bytes PACK followed by the password.
         expectedPack = Arrays.copyOfRange(key, 0, 2);
         // Only the expected PACK is hex-dumped; the password bytes are not added to this or the
         // next log line.
         this.modules.getLogger().log(ILogger.LogLevel.DEBUG,
               decodeString("", new int[]{}, true).intern(),
               new StringBuilder()
                     .append(decodeString("", new int[]{}, true).intern())
                     .append(CustomModules.getUtility().dumpBytes(expectedPack))
                     .toString());
         password = Arrays.copyOfRange(key, 2, key.length);
         this.modules.getLogger().log(ILogger.LogLevel.DEBUG,
               decodeString("", new int[]{}, true).intern(),
               new StringBuilder()
                     .append(decodeString("", new int[]{}, false).intern())
                     .toString());
      } else {
         // With no key, the factory-style defaults are sent and expected.
         expectedPack = defaultPack;
         password = defaultPwd;
      }
      // authenticatePwd returns the card's PACK, compared byte for byte; the closing debug log is
      // reached only on a match.
      if (!Arrays.equals(((IUltralightEV1) this.ultralight).authenticatePwd(password), expectedPack)) {
         throw new UsageException("PACK returned by the card does not match the expected PACK");
      }
      this.modules.getLogger().log(ILogger.LogLevel.DEBUG,
            decodeString("", new int[]{}, true).intern(),
            decodeString("", new int[]{}, true).intern());
   }

   @Override
   public final CardType getCardType() {
      int step = opIndex + 87;
      opCounter = step % 128;
      int parity = step % 2;
      // Type comes straight from the wrapped card.
      CardType type = this.ultralight.getType();
      step = opIndex + 69;
      opCounter = step % 128;
      if (step % 2 != 0) {
         return type;
      }
      int trap = ((Object[]) null).length;
      return type;
   }

   @Override
   public final IReader getReader() {
      int step = opCounter + 97;
      opIndex = step % 128;
      IReader reader;
      if (step % 2 != 0) {
         // Reader is taken from the wrapped card in either branch.
         reader = this.ultralight.getReader();
         int trap = 78 / 0;
      } else {
         reader = this.ultralight.getReader();
      }
      step = opIndex + 31;
      opCounter = step % 128;
      if (step % 2 == 0) {
         int trap = ((Object[]) null).length;
         return reader;
      }
      return reader;
   }

   // Decodes an obfuscated string from decodeChars using offset, length, shift and rotation parameters.
   private static String decodeString(String keyText, int[] params, boolean reverse) {
      try {
         int step = opIndex + 31;
         opCounter = step % 128;
         int parity = step % 2;
         byte[] keyBytes = keyText != null ? keyText.getBytes("") : null;
         int index = 0;
         int offset = params[0];
         int length = params[1];
         int shift = params[2];
         int rotation = params[3];
         char[] source = decodeChars;
         char[] chars = new char[length];
         System.arraycopy(source, offset, chars, 0, length);
         if (keyBytes != null) {
            step = opCounter + 97;
            opIndex = step % 128;
            parity = step % 2;
            char[] decoded = new char[length];
            int pos = 0;
            char previous = '\0';
            while (pos < length) {
               // Each char is doubled, minus the previous decoded char, plus 1 where the key byte
               // is 1; 65 with key byte 1 and previous 0 gives 131.
               if (keyBytes[pos] != 1) {
                  decoded[pos] = (char) ((chars[pos] << 1) - previous);
               } else {
                  decoded[pos] = (char) ((chars[pos] << 1) + 1 - previous);
               }
               previous = decoded[pos];
               pos++;
               step = opCounter + 65;
               opIndex = step % 128;
               parity = step % 2;
            }
            chars = decoded;
         }
         if (rotation > 0) {
            step = opIndex + 83;
            opCounter = step % 128;
            if (step % 2 == 0) {
               char[] copy = new char[length];
               System.arraycopy(chars, 0, copy, 1, length);
               System.arraycopy(copy, 1, chars, length * rotation, rotation);
               System.arraycopy(copy, rotation, chars, 0, length + rotation);
            } else {
               char[] copy = new char[length];
               System.arraycopy(chars, 0, copy, 0, length);
               // tail counts the chars moved to the front; the first rotation chars go after them.
               int tail = length - rotation;
               System.arraycopy(copy, 0, chars, tail, rotation);
               System.arraycopy(copy, rotation, chars, 0, tail);
            }
         }
         // Reversal runs after rotation, so the order of these steps changes the result.
         if (reverse) {
            char[] reversed = new char[length];
            for (int i = 0; i < length; i++) {
               reversed[i] = chars[length - i - 1];
            }
            chars = reversed;
         }
         if (shift > 0) {
            step = opIndex + 69;
            opCounter = step % 128;
            parity = step % 2;
            // index starts at 0 and is only advanced here, so every char is shifted once.
            for (; index < length; index++) {
               chars[index] -= params[2];
            }
         }
         return new String(chars);
      } catch (Throwable thrown) {
         // Any failure, checked or not, leaves unchanged through rethrow.
         throw rethrow(thrown);
      }
   }

   static void initDecodeChars() {
      // Called once from the static initializer to set the table decodeString reads.
      decodeChars = new char[]{};
   }

   // Rethrows any throwable without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // The cast to an erased type parameter lets a checked throwable pass without a throws
      // clause; the return type lets callers write throw rethrow(t).
      throw (T) thrown;
   }
}
