/*
 * Immutable pair of a version string and a download page string.
 */
package com.nexus.desktop.api.dto;

public record VersionInfoDto(
        String version,
        String downloadPage
) {
}
