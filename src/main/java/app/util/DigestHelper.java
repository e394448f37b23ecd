/*
 * Computes MD5 digests of strings as uppercase hex, and creates an RSA KeyFactory when
 * constructed. Checked exceptions from the security APIs are rethrown unchanged through
 * sneakyThrow instead of being wrapped or declared.
 */
package app.util;

import java.security.KeyFactory;
import java.security.MessageDigest;

import org.jetbrains.annotations.NotNull;

public final class DigestHelper
{
    @NotNull
    public static final char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();
    public final KeyFactory keyFactory;

    @NotNull
    public String publicKeyStr="";

    @NotNull
    public final String md5( @NotNull String input)
    {
        try
        {
            MessageDigest digest = MessageDigest.getInstance("MD5");

            // Hashes the UTF-8 bytes, so the same text gives the same digest whatever the
            // platform's default charset.
            byte[] bytes = input.getBytes( kotlin.text.Charsets.UTF_8);
            bytes = digest.digest(bytes);
            // MD5 yields 16 bytes, so the result is always 32 characters.
            StringBuilder base = new StringBuilder(bytes.length * 2);
            for(int index = 0; index < bytes.length; ++index) {
                byte b = bytes[index];
                // Masking with 0xf undoes sign extension: the byte 0xAB is -85, shifts to -6 and
                // masks to 10, giving A, while its low nibble gives B.
                int high = (b >> 4) & 0xf;
                int low = b & 0xf;
                base.append(HEX_CHARS[high]);
                base.append(HEX_CHARS[low]);
            }

            return base.toString();
        }
        catch (Throwable thrown)
        {
            throw sneakyThrow( thrown);
        }
    }

    public DigestHelper()
    {
        super();
        try
        {
            // If RSA is unavailable, construction fails with the original checked exception.
            keyFactory = KeyFactory.getInstance("RSA");
        }
        catch (Throwable thrown)
        {
            throw sneakyThrow( thrown);
        }
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
