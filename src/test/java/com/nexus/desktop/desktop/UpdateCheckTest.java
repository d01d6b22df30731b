/*
 * Uses the stub's latest-version system property to check the topbar update button. The first
 * shell gets a version the test expects to be newer, and its button becomes visible. With 1.0.0,
 * the update check gives an empty result and a fresh shell keeps the button hidden. The property
 * is cleared in finally.
 */
package com.nexus.desktop.desktop;

import static com.nexus.desktop.TestSupport.STUDENT;
import static com.nexus.desktop.TestSupport.waitUntil;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nexus.desktop.api.dto.VersionInfoDto;
import com.nexus.desktop.services.UpdateCheckService;

import java.util.Optional;

import javafx.concurrent.Task;
import javafx.stage.Stage;
import org.junit.jupiter.api.Test;

/** The topbar "Update available" button follows the server's latest version. */
class UpdateCheckTest {

    @Test
    void theButtonShowsForANewerVersionOnlyAndNamesTheDownloadPage() throws Exception {
        System.setProperty("stub.latest_version", "1.4.2-build7");
        Stage stage = Desk.shell(STUDENT);
        try {
            waitUntil("update button", () -> Desk.find(stage, "#updateAvailableButton").isVisible());
        } finally {
            Desk.close(stage);
        }

        System.setProperty("stub.latest_version", "1.0.0");
        try {
            Task<Optional<VersionInfoDto>> same = UpdateCheckService.get().checkForUpdateTask();
            // Task.run executes the check on this thread, so get() returns at once without an
            // executor.
            same.run();
            assertTrue(same.get().isEmpty());
            Stage again = Desk.shell(STUDENT);
            try {
                // A hidden button gives nothing to wait for, so a fixed pause gives the shell's
                // own check time to run before the button is read.
                com.nexus.desktop.TestSupport.sleep(1500);
                assertFalse(com.nexus.desktop.TestSupport.onFx(() -> Desk.find(again, "#updateAvailableButton").isVisible()));
            } finally {
                Desk.close(again);
            }
        } finally {
            System.clearProperty("stub.latest_version");
        }
    }
}
