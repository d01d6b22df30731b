/*
 * Immutable reply carrying only a message string, nothing else.
 */
package com.nexus.desktop.api.dto.admin;

public record MessageResponseDto(String message) {
}
