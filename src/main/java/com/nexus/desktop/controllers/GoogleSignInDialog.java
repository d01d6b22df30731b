/*
 * Shows a modal dialog for Google device sign-in and hands all network work to one daemon worker
 * thread owned by a PollSession. The worker fetches the device code, opens the browser, then
 * sleeps and polls, posting every UI change back to the FX thread with Platform.runLater. The FX
 * thread and the worker share two volatile fields, the cancel flag and the verification URL.
 * Approval closes the dialog and passes the AuthResult to the caller's callback. Errors leave the
 * dialog open, showing the message until the user cancels.
 */
package com.nexus.desktop.controllers;

import com.nexus.desktop.api.ApiResponse;
import com.nexus.desktop.api.dto.DevicePollResponseDto;
import com.nexus.desktop.api.dto.DeviceStartResponseDto;
import com.nexus.desktop.models.AuthResult;
import com.nexus.desktop.services.AuthService;
import com.nexus.desktop.ui.Dialogs;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;

/**
 * Drives the OAuth 2.0 Device Authorization Grant flow for Google sign-in:
 * fetch a user code from the backend, open the verification URL in the system browser,
 * then poll the backend until the user approves (or the request denies/expires).
 */
public final class GoogleSignInDialog {

    private static final System.Logger LOG = System.getLogger(GoogleSignInDialog.class.getName());

    private GoogleSignInDialog() {
    }

    /**
     * Blocks the caller in showAndWait until the dialog closes. onComplete is called only on
     * approval, never on cancel, denial, failure or expiry.
     */
    public static void show(Consumer<AuthResult> onComplete) {
        Dialog<Void> dialog = new Dialog<>();
        dialog.setTitle("Continue with Google");
        dialog.getDialogPane().getButtonTypes().add(ButtonType.CANCEL);
        Dialogs.theme(dialog);

        ProgressIndicator spinner = new ProgressIndicator();
        spinner.setMaxSize(28, 28);

        Label statusLabel = new Label("Starting...");
        statusLabel.setWrapText(true);
        statusLabel.setMaxWidth(300);
        statusLabel.setTextAlignment(TextAlignment.CENTER);

        Label codeLabel = new Label();
        codeLabel.setStyle("-fx-font-size: 26px; -fx-font-weight: 800; -fx-letter-spacing: 2px;");
        // The code label and the retry button start hidden and unmanaged, so they take no layout
        // space until the start response arrives.
        codeLabel.setVisible(false);
        codeLabel.setManaged(false);

        Button openBrowserButton = new Button("Open browser again");
        openBrowserButton.getStyleClass().add("nexus-btn-secondary");
        openBrowserButton.setVisible(false);
        openBrowserButton.setManaged(false);

        VBox content = new VBox(14, spinner, statusLabel, codeLabel, openBrowserButton);
        content.setAlignment(Pos.CENTER);
        content.setPadding(new Insets(20, 30, 10, 30));
        content.setMinWidth(320);
        dialog.getDialogPane().setContent(content);

        // The worker starts before showAndWait, so the start request is already in flight when the
        // window appears.
        PollSession session = new PollSession(dialog, statusLabel, codeLabel, spinner, openBrowserButton, onComplete);
        // Any close request, including the Cancel button, sets the flag the worker checks between
        // its steps.
        dialog.setOnCloseRequest(e -> session.cancel());
        session.start();

        // showAndWait() returns once the dialog is finished, whether cancelled by the user or
        // closed by the session on success; cancelling afterwards stops any polling still running.
        dialog.showAndWait();
        session.cancel();
    }

    /**
     * Holds one dialog's sign-in state. Its methods run on the worker, except cancel, the retry
     * button's openBrowser call, and showError, which always arrives on the FX thread via
     * runLater.
     */
    private static final class PollSession {
        private final Dialog<Void> dialog;
        private final Label statusLabel;
        private final Label codeLabel;
        private final ProgressIndicator spinner;
        private final Button openBrowserButton;
        private final Consumer<AuthResult> onComplete;

        /**
         * Both fields are volatile because they cross threads: cancelled is written on the FX
         * thread and read by the worker, while verificationUri is written by the worker and read
         * when the retry button is clicked.
         */
        private volatile boolean cancelled;
        private volatile String verificationUri;

        PollSession(Dialog<Void> dialog, Label statusLabel, Label codeLabel, ProgressIndicator spinner,
                    Button openBrowserButton, Consumer<AuthResult> onComplete) {
            this.dialog = dialog;
            this.statusLabel = statusLabel;
            this.codeLabel = codeLabel;
            this.spinner = spinner;
            this.openBrowserButton = openBrowserButton;
            this.onComplete = onComplete;
        }

        void cancel() {
            cancelled = true;
        }

        void start() {
            // A daemon thread, so a worker still sleeping between polls cannot keep the JVM alive
            // after the app exits.
            Thread thread = new Thread(this::run, "google-device-auth");
            thread.setDaemon(true);
            thread.start();
        }

        private void run() {
            // This is a blocking backend call. The cancel check right after it drops the result if
            // the dialog was closed while the call was pending.
            ApiResponse<DeviceStartResponseDto> startResponse = AuthService.get().startGoogleDeviceAuth();
            if (cancelled) {
                return;
            }
            // A missing body counts as failure, and isNetworkError chooses between the connection
            // message and the generic one.
            if (!startResponse.isSuccess() || startResponse.getBody() == null) {
                Platform.runLater(() -> showError(startResponse.isNetworkError()
                        ? "Can't reach Nexus right now. Check your connection."
                        : "Couldn't start Google sign-in. Please try again."));
                return;
            }

            DeviceStartResponseDto start = startResponse.getBody();
            // Stored before the UI block is posted, so the retry button wired there always finds a
            // URL.
            verificationUri = start.verificationUri();

            Platform.runLater(() -> {
                statusLabel.setText("Continue in the browser that just opened, then enter this code:");
                codeLabel.setText(start.userCode());
                codeLabel.setVisible(true);
                codeLabel.setManaged(true);
                openBrowserButton.setVisible(true);
                openBrowserButton.setManaged(true);
                openBrowserButton.setOnAction(e -> openBrowser());
            });

            // The first browser launch happens here on the worker; the button only repeats it.
            openBrowser();
            pollUntilDone(start);
        }

        private void openBrowser() {
            String url = verificationUri;
            if (url == null) {
                return;
            }
            try {
                // Without desktop BROWSE support, nothing opens and nothing is logged, and the
                // code label still shows the user code.
                if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                    Desktop.getDesktop().browse(new URI(url));
                }
            } catch (IOException | URISyntaxException | UnsupportedOperationException e) {
                LOG.log(System.Logger.Level.WARNING, "Failed to open " + url + ": " + e.getMessage());
            }
        }

        private void pollUntilDone(DeviceStartResponseDto start) {
            // The deadline is expiresIn seconds plus a 5-second margin. For expiresIn 900 and
            // interval 5, it is now + 905000 ms, with polls every 5000 ms. An interval of 0 or
            // less is raised to 1, so polling never runs more than once per second.
            long deadline = System.currentTimeMillis() + (start.expiresIn() * 1000L) + 5000L;
            long intervalMs = Math.max(1, start.interval()) * 1000L;

            while (!cancelled && System.currentTimeMillis() < deadline) {
                // Sleeps before every poll, including the first, then checks the cancel flag
                // again, since the dialog may have closed during the sleep.
                sleep(intervalMs);
                if (cancelled) {
                    return;
                }
                ApiResponse<DevicePollResponseDto> pollResponse = AuthService.get().pollGoogleDeviceAuth(start.deviceCode());
                if (cancelled) {
                    return;
                }
                // A failed or empty poll is treated as transient and retried at the next interval
                // until the deadline.
                if (!pollResponse.isSuccess() || pollResponse.getBody() == null) {
                    continue;
                }
                DevicePollResponseDto poll = pollResponse.getBody();
                if (poll.isPending()) {
                    continue;
                }
                if (poll.isApproved()) {
                    // The completion call runs on the worker. Only closing the dialog and the
                    // callback go to the FX thread, in that order, so onComplete runs after the
                    // dialog has closed.
                    AuthResult result = AuthService.get().completeGoogleDeviceAuth(poll);
                    Platform.runLater(() -> {
                        dialog.close();
                        onComplete.accept(result);
                    });
                    return;
                }
                if (poll.isDenied()) {
                    String message = poll.message();
                    // Uses the server's message when present, otherwise a generic text.
                    Platform.runLater(() -> showError(message != null ? message : "Sign-in could not be completed."));
                    return;
                }
                // expired_token (or any other terminal outcome)
                Platform.runLater(() -> showError("This code expired. Please try again."));
                return;
            }

            // Reached when the deadline passes with every poll pending or failing. No message is
            // posted if the loop ended through cancellation.
            if (!cancelled) {
                Platform.runLater(() -> showError("This code expired. Please try again."));
            }
        }

        /**
         * Hides the spinner, the code and the retry button, leaving only the message. It touches
         * controls, so every caller posts it with runLater.
         */
        private void showError(String message) {
            spinner.setVisible(false);
            spinner.setManaged(false);
            codeLabel.setVisible(false);
            codeLabel.setManaged(false);
            openBrowserButton.setVisible(false);
            openBrowserButton.setManaged(false);
            statusLabel.setText(message);
        }

        private void sleep(long millis) {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                // Restores the interrupt status and treats the interrupt as a cancel, so the
                // polling loop exits at its next check.
                Thread.currentThread().interrupt();
                cancelled = true;
            }
        }
    }
}
