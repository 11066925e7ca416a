/*
 * Holds the signed-in user's profile and derives role checks, a display name, filtered campus and
 * curriculum lists, and per-student records from it. Role checks compare the access string without
 * regard to case. Students are built by index from the parallel kids, kidIds, groups and
 * curriculums lists, and every derived value is recomputed on each read.
 */
package com.elmebex.mobile

data class AuthProfile(
    val access: String,
    val message: String,
    val userId: String,
    val email: String,
    val fullName: String,
    val lastName: String,
    val logo: String,
    val school: String,
    val session: String,
    val mobileSessionToken: String,
    val kidsOnSite: String,
    val staffOnSite: String,
    val kids: List<String>,
    val kidIds: List<String>,
    val groups: List<String>,
    val curriculums: List<String>,
    val achEnabled: Boolean,
    val verificationRequired: Boolean,
    val verificationEmail: String,
    val startPage: String,
    val topPillTitle: String,
    val topPillValue: String,
    val attendancePopupTimeoutSeconds: Int,
    val apiMode: String,
    val showPushTokens: Boolean,
    val campuses: List<String>,
    val menuItems: List<HomeMenuItem>,
    val topicSections: List<MenuTopicSection>,
    val bottomNavItems: List<BottomNavItem>
) {
    /**
     * A blank access value or the literal "0" means not authorized; any other text, even an
     * unknown role, counts as authorized.
     */
    val isAuthorized: Boolean
        get() = access.isNotBlank() && access != "0"

    /**
     * Only "TEST", in any case, selects the test API, so a blank or misspelled apiMode is treated
     * as production.
     */
    val isProductionApi: Boolean
        get() = !apiMode.equals("TEST", ignoreCase = true)

    val isGuardianAccess: Boolean
        get() = access.equals("Guardian", ignoreCase = true)

    val isAttendanceAccess: Boolean
        get() = access.equals("Attendance", ignoreCase = true)

    val isOperatorStyleAccess: Boolean
        get() = access.lowercase() in setOf("operator", "supervisor", "office", "director")

    val isTeacherStyleAccess: Boolean
        get() = access.lowercase() in setOf("assistant", "teacher", "teacher (ece)")

    /**
     * Uses the same four roles as isOperatorStyleAccess, so an operator-style user is always a
     * pending-media approver.
     */
    val isPendingMediaApprover: Boolean
        get() = access.lowercase() in setOf("supervisor", "office", "director", "operator")

    val usesSupervisorSupportChat: Boolean
        get() = isGuardianAccess || isOperatorStyleAccess || isTeacherStyleAccess

    val displayName: String
        get() = buildString {
            append(fullName.trim())
            val lastNameTrimmed = lastName.trim()
            // The surname is appended only when fullName does not already contain it: fullName
            // "Ana Lee" with lastName "lee" yields "Ana Lee", not "Ana Lee lee".
            if (lastNameTrimmed.isNotEmpty() && !fullName.contains(lastNameTrimmed, ignoreCase = true)) {
                if (isNotEmpty()) append(" ")
                append(lastNameTrimmed)
            }
        }.ifBlank { email }

    /**
     * Entries that begin with "- " are dropped along with blank ones.
     */
    val availableCampusProfiles: List<String>
        get() = campuses.filter { it.isNotBlank() && !it.startsWith("- ") }

    val availableCurriculums: List<String>
        get() = curriculums.filter { it.isNotBlank() && !it.startsWith("- ") }

    val students: List<GuardianStudent>
        get() {
            // The per-student lists are parallel; the longest one decides how many entries exist.
            val count = listOf(kids.size, kidIds.size, groups.size, curriculums.size).maxOrNull() ?: 0
            if (count <= 0) return emptyList()
            return (0 until count).mapNotNull { index ->
                val name = kids.getOrNull(index).orEmpty()
                val id = kidIds.getOrNull(index).orEmpty()
                // A slot missing from a shorter list reads as empty: with two kids and one kidId,
                // index 1 gets the id "student-1". Slots with neither a name nor an id are
                // skipped, but authIndex keeps the original index.
                if (name.isBlank() && id.isBlank()) return@mapNotNull null
                GuardianStudent(
                    id = id.ifBlank { "student-$index" },
                    authIndex = index,
                    name = name.ifBlank { "Student ${index + 1}" },
                    group = groups.getOrNull(index).orEmpty(),
                    curriculum = curriculums.getOrNull(index).orEmpty(),
                )
            }
        }
}
