/*
 * Immutable admin view of one user; its two verification flags are primitive booleans and so are
 * never null.
 */
package com.nexus.desktop.api.dto.admin;

public record AdminUserDto(
        long id,
        String name,
        String email,
        String role,
        String avatar,
        String status,
        boolean isVerified,
        boolean emailVerified,
        String createdAt
) {
}
