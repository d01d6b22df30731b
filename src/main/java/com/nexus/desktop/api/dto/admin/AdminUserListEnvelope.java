/*
 * One page of AdminUserDto rows, wrapped together with paging counts in a nested meta record.
 */
package com.nexus.desktop.api.dto.admin;

import java.util.List;

public record AdminUserListEnvelope(List<AdminUserDto> data, AdminUserListMeta meta) {
    public record AdminUserListMeta(
            int currentPage,
            int perPage,
            int total,
            int lastPage
    ) {
    }
}
