/*
 * Pairs one page of conversation summaries with paging counts, in an immutable record.
 */
package com.nexus.desktop.api.dto.messages;

import java.util.List;

public record ConversationListEnvelope(List<ConversationSummaryDto> data, Meta meta) {
    public record Meta(int currentPage, int perPage, int total, int lastPage) {}
}
