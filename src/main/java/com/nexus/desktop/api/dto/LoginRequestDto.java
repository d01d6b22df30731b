/*
 * Immutable pair of email and password strings for a login request.
 */
package com.nexus.desktop.api.dto;

public record LoginRequestDto(String email, String password) {
}
