package app.bridge;

import kotlin.jvm.functions.Function1;

/** Formats a single byte as two lowercase hex digits. */
public final class HexByteFormatter implements Function1 {
    @Override
    public final Object invoke(Object obj) {
        // Yields two lowercase hex digits per byte, so 0x0a becomes "0a". The cast to Byte
        // requires the input to be a boxed Byte.
        return String.format("%02x", (Byte) obj);
    }
}
