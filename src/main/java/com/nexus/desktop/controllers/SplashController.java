/*
 * Keeps the splash up until two things finish: a 1.5 s minimum display timer and a background
 * session-restore task. Each completion sets its flag and calls proceedIfReady, so whichever
 * finishes second opens the shell with the restored role or the login screen. The timer callback
 * and the Task handlers all run on the FX thread, so the flags are shared without locking.
 */
package com.nexus.desktop.controllers;

import com.nexus.desktop.services.AuthService;
import com.nexus.desktop.ui.SceneManager;

import javafx.animation.PauseTransition;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.util.Duration;

public class SplashController {

    private boolean minDelayElapsed = false;
    private boolean restoreCheckDone = false;
    private AuthService.RestoreResult restoreResult;

    @FXML
    private void initialize() {
        // Minimum display time for the splash
        PauseTransition minDelay = new PauseTransition(Duration.seconds(1.5));
        minDelay.setOnFinished(e -> {
            minDelayElapsed = true;
            proceedIfReady();
        });
        minDelay.play();

        // Try to restore the previous session in background
        Task<AuthService.RestoreResult> restoreTask = AuthService.get().restoreSessionTask();
        restoreTask.setOnSucceeded(e -> {
            restoreResult = restoreTask.getValue();
            restoreCheckDone = true;
            proceedIfReady();
        });
        restoreTask.setOnFailed(e -> {
            // A failed restore counts as not restored, so the splash still moves on to login
            // instead of waiting forever.
            restoreResult = AuthService.RestoreResult.notRestored();
            restoreCheckDone = true;
            proceedIfReady();
        });

        Thread t = new Thread(restoreTask, "session-restore");
        // As a daemon, the restore thread does not keep the JVM alive if the app exits while it
        // runs.
        t.setDaemon(true);
        t.start();
    }

    private void proceedIfReady() {
        // restoreResult is assigned before restoreCheckDone is set, so it is non-null once this
        // guard passes.
        if (!minDelayElapsed || !restoreCheckDone) return;
        if (restoreResult.restored()) {
            SceneManager.get().showShell(restoreResult.role());
        } else {
            SceneManager.get().showLogin();
        }
    }
}
