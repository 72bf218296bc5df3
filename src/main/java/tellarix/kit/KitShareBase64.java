package tellarix.kit;

import java.util.Base64;

/**
 * Text form of kit IDs. {@code VBK3:} and {@code VBK2:} payloads use URL-safe Base64 without
 * padding, which pastes into chat and commands unchanged; legacy {@code VBK1:} payloads use the
 * standard alphabet.
 */
final class KitShareBase64 {

    private KitShareBase64() {}

    static String encode(byte[] data) {
        // The URL-safe alphabet uses - and _ in place of + and /, and there is no = padding.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }

    /**
     * Reads a {@code VBK3:}/{@code VBK2:} payload. Trailing padding is accepted but not needed.
     * Bad input throws {@link IllegalArgumentException} with a message meant for the user.
     */
    static byte[] decode(String text) {
        try {
            // The URL decoder rejects + and /, so a standard-alphabet payload fails here.
            return Base64.getUrlDecoder().decode(text);
        } catch (IllegalArgumentException e) {
            // Only the user-facing message is kept. The decoder's own message is dropped.
            throw new IllegalArgumentException("Could not read kit ID — it has invalid characters or is incomplete.");
        }
    }

    /**
     * Reads a legacy {@code VBK1:} payload in the standard alphabet ({@code +} and {@code /}).
     * The caller removes whitespace first.
     */
    static byte[] decodeLegacy(String text) {
        try {
            // The basic decoder rejects whitespace and line breaks, so the caller strips them
            // first.
            return Base64.getDecoder().decode(text);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Could not read legacy kit ID — it has invalid characters or is incomplete.");
        }
    }
}
