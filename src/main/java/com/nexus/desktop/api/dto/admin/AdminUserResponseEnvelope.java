/*
 * Wraps a single AdminUserDto in data alongside a message string.
 */
package com.nexus.desktop.api.dto.admin;

public record AdminUserResponseEnvelope(AdminUserDto data, String message) {
}
