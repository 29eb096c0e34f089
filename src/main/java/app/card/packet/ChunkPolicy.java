package app.card.packet;

/**
 * Whether card data goes to a reader in 128-byte chunks (62F1 after each partial chunk) or in one
 * response. Readers take chunks.
 */
public class ChunkPolicy {
    public static boolean isChunkedTransfer() {
        return true;
    }
}
