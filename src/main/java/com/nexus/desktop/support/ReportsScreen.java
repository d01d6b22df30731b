/*
 * Chooses the reports view once, at construction, from the session's current role. Lecturers and
 * students each get their own analytics summary, and any other role gets an access-denied view,
 * including a null role, since the checks use ==.
 */
package com.nexus.desktop.support;

import com.nexus.desktop.lecturer.LecturerAnalyticsSummaryScreen;
import com.nexus.desktop.models.UserRole;
import com.nexus.desktop.models.UserSession;
import com.nexus.desktop.student.StudentAnalyticsSummaryScreen;

import javafx.scene.layout.BorderPane;

/**
 * Reports hub.
 *
 * <p>Lecturers see {@link LecturerAnalyticsSummaryScreen}.
 * Students see {@link StudentAnalyticsSummaryScreen}.
 * Other roles get an access-denied message.
 */
public final class ReportsScreen extends BorderPane {

    public ReportsScreen() {
        UserRole role = UserSession.get().getRole();

        if (role == UserRole.LECTURER) {
            setCenter(new LecturerAnalyticsSummaryScreen());
        } else if (role == UserRole.STUDENT) {
            setCenter(new StudentAnalyticsSummaryScreen());
        } else {
            setCenter(RoleGuard.accessDeniedView("student or lecturer"));
        }
    }
}
