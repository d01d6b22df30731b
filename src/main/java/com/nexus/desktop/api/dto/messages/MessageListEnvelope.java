package com.nexus.desktop.api.dto.messages;

import java.util.List;

/**
 * Its Meta has the same fields as the conversation list's Meta but is a separate type.
 */
public record MessageListEnvelope(List<MessageDto> data, Meta meta, List<ReceiptUpdate> receiptUpdates) {

    public record Meta(int currentPage, int perPage, int total, int lastPage) {}

    /** Current delivery/read timestamps for a message, keyed by its id. */
    public record ReceiptUpdate(long id, String deliveredAt, String readAt) {}
}
