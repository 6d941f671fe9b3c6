package functions;

import kotlin.jvm.functions.Function1;

/**
 * The transform that makeConversationFileName joins the hash's bytes with: each byte as two
 * lowercase hex digits.
 */
public final class ByteToHexFunction implements Function1<Byte, String> {
    @Override
    public final String invoke(Byte value) {
        return String.format("%02x", value);
    }
}
