/*
 * Immutable login reply pairing a token string with a UserDto.
 */
package com.nexus.desktop.api.dto;

public record LoginResponseDto(String token, UserDto user) {
}
