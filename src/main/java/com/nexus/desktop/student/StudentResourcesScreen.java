/*
 * Restricts the shared resources screen to students and lecturers by passing that role check, its
 * description and the starting group to the base constructor.
 */
package com.nexus.desktop.student;

import com.nexus.desktop.support.ResourcesScreenBase;
import com.nexus.desktop.support.RoleGuard;

public final class StudentResourcesScreen extends ResourcesScreenBase {

    public StudentResourcesScreen(Long initialGroupId) {
        super(RoleGuard.isStudent() || RoleGuard.isLecturer(),
                "student or lecturer",
                initialGroupId);
    }
}
