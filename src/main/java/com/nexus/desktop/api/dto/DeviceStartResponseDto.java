/*
 * Immutable record holding a device-start reply's codes, verification URI and two int timings.
 */
package com.nexus.desktop.api.dto;

public record DeviceStartResponseDto(
        String deviceCode,
        String userCode,
        String verificationUri,
        int expiresIn,
        int interval
) {
}
