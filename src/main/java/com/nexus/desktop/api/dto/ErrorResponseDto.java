/*
 * Immutable error reply: a message plus lists of messages keyed by name.
 */
package com.nexus.desktop.api.dto;

import java.util.List;
import java.util.Map;

public record ErrorResponseDto(
        String message,
        Map<String, List<String>> errors
) {
}
