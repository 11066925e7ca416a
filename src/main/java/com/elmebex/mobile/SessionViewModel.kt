/*
 * Holds the sign-in state for a Compose UI and drives it through ElmebexApi: email and password
 * sign-in, an optional emailed-code step, session refreshes and sign-out. Each server action
 * launches in viewModelScope and reports progress through isSigningIn and statusMessage. An
 * authorized AuthProfile always passes through completeAuthentication, which keeps the profile and
 * the returned mobile session token, and either saves or erases the email and the Keystore-sealed
 * password in private preferences. On construction the saved credentials are read back, and a
 * single automatic sign-in runs when they are remembered. startScreen and screenForAction turn the
 * profile's page names into StartScreen values.
 */
package com.elmebex.mobile

import android.app.Application
import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.security.KeyStore
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class SessionViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Uses three keys: "elmebex.email", "elmebex.password" (sealed, never plain) and
     * "elmebex.remember". They are read when the properties below are created and written only by
     * completeAuthentication and by signOut(clearSavedCredentials = true).
     */
    private val prefs = application.getSharedPreferences("elmebex_android", Context.MODE_PRIVATE)
    /**
     * Makes sure the automatic sign-in can run at most once for this ViewModel instance.
     */
    private var hasAttemptedAutoSignIn = false
    /**
     * Holds the last silent validation so validateSessionSilently can tell whether one is still
     * running. A forced call replaces the reference without cancelling the earlier job.
     */
    private var sessionValidationJob: Job? = null

    var email by mutableStateOf(prefs.getString("elmebex.email", "").orEmpty())
        private set

    /**
     * The stored value is sealed. openSavedPassword gives "" when it cannot be opened, and a blank
     * password then stops the automatic sign-in.
     */
    var password by mutableStateOf(openSavedPassword(prefs.getString("elmebex.password", "").orEmpty()))
        private set

    /**
     * Defaults to true when nothing was ever saved, so a first successful sign-in stores the
     * credentials unless the user turns this off.
     */
    var rememberCredentials by mutableStateOf(prefs.getBoolean("elmebex.remember", true))
        private set

    /**
     * Set by signIn, verifyCode, resendCode and refreshSession while their coroutine runs; the
     * silent validation never touches it.
     */
    var isSigningIn by mutableStateOf(false)
        private set

    var isAuthenticated by mutableStateOf(false)
        private set

    var statusMessage by mutableStateOf("")
        private set

    var profile by mutableStateOf<AuthProfile?>(null)
        private set

    var verificationCode by mutableStateOf("")
        private set

    /**
     * Non-blank only between a sign-in that needs a code and a completed authentication or
     * sign-out. verifyCode and resendCode do nothing while it is blank.
     */
    var pendingVerificationSession by mutableStateOf("")
        private set

    var pendingVerificationEmail by mutableStateOf("")
        private set

    /**
     * Must stay below the property declarations: Kotlin runs initializers in textual order, so
     * placed earlier this would read state delegates that are not yet set.
     */
    init {
        attemptAutoSignIn()
    }

    fun updateEmail(value: String) {
        email = value
    }

    fun updatePassword(value: String) {
        password = value
    }

    fun updateRememberCredentials(value: Boolean) {
        rememberCredentials = value
    }

    fun updateVerificationCode(value: String) {
        verificationCode = value
    }

    fun showMessage(value: String) {
        statusMessage = value
    }

    /**
     * Only the email is trimmed; the password is sent exactly as typed. A blank email or empty
     * password stops here with a message and no request.
     */
    fun signIn() {
        val cleanEmail = email.trim()
        if (cleanEmail.isEmpty() || password.isEmpty()) {
            statusMessage = "Enter your email and password to continue."
            return
        }

        // The token is dropped synchronously before the coroutine starts, so a sign-in that then
        // fails leaves no stored token behind.
        ElmebexApi.clearMobileSessionToken(getApplication())
        viewModelScope.launch {
            isSigningIn = true
            statusMessage = "Signing in..."

            try {
                val response = ElmebexApi.authenticate(getApplication(), cleanEmail, password)
                if (response.verificationRequired) {
                    pendingVerificationSession = response.session
                    // Falls back to the typed email when the response names no address.
                    pendingVerificationEmail = response.verificationEmail.ifBlank { cleanEmail }
                    statusMessage = verificationStatusMessage(
                        rawMessage = response.message,
                        verificationEmail = pendingVerificationEmail,
                        fallbackEmail = cleanEmail,
                        defaultMessage = "A verification code was sent to your email."
                    )
                } else if (response.isAuthorized) {
                    completeAuthentication(response)
                } else {
                    statusMessage = response.message.ifBlank { "Sign in failed." }
                }
            } catch (error: Exception) {
                // An exception's own message is shown as is, and the generic text is used only
                // when it has none.
                statusMessage = error.message ?: "Unable to sign in right now."
            }

            // Placed after the try/catch so the flag is reset on success, on refusal and on a
            // caught exception alike.
            isSigningIn = false
        }
    }

    private fun attemptAutoSignIn() {
        // Needs both a saved email and a password that could be opened, with remember switched on.
        // signIn then runs the normal flow, including any verification step.
        if (!hasAttemptedAutoSignIn && rememberCredentials && email.isNotBlank() && password.isNotBlank()) {
            hasAttemptedAutoSignIn = true
            signIn()
        }
    }

    /**
     * Sends the trimmed code under the pending session. A response that still requires
     * verification keeps the session pending, so the user can enter the code again.
     */
    fun verifyCode() {
        val sessionId = pendingVerificationSession
        if (sessionId.isBlank()) {
            return
        }

        viewModelScope.launch {
            isSigningIn = true
            statusMessage = "Verifying code..."

            try {
                val response = ElmebexApi.verifyAuthenticationCode(
                    application = getApplication(),
                    verificationSession = sessionId,
                    code = verificationCode.trim()
                )

                if (response.verificationRequired) {
                    statusMessage = response.message.ifBlank { "Verification code did not match." }
                } else if (response.isAuthorized) {
                    completeAuthentication(response)
                } else {
                    statusMessage = response.message.ifBlank { "Verification failed." }
                }
            } catch (error: Exception) {
                statusMessage = error.message ?: "Unable to verify the code right now."
            }

            isSigningIn = false
        }
    }

    fun resendCode() {
        val sessionId = pendingVerificationSession
        if (sessionId.isBlank()) {
            return
        }

        viewModelScope.launch {
            isSigningIn = true
            statusMessage = "Sending a new code..."

            try {
                val response = ElmebexApi.resendAuthenticationCode(
                    application = getApplication(),
                    verificationSession = sessionId
                )
                // Keeps the earlier address when the response names none, so the message below
                // still has an email to go by.
                pendingVerificationEmail = response.verificationEmail.ifBlank { pendingVerificationEmail }
                statusMessage = verificationStatusMessage(
                    rawMessage = response.message,
                    verificationEmail = pendingVerificationEmail,
                    fallbackEmail = email.trim(),
                    defaultMessage = "A new verification code was sent."
                )
            } catch (error: Exception) {
                statusMessage = error.message ?: "Unable to send a new code right now."
            }

            isSigningIn = false
        }
    }

    fun refreshSession() {
        // Does nothing when no profile is held; the refresh is sent with the profile's own session
        // value.
        val current = profile ?: return

        viewModelScope.launch {
            isSigningIn = true
            statusMessage = "Refreshing session..."

            try {
                val refreshed = ElmebexApi.refreshAuthentication(
                    application = getApplication(),
                    session = current.session
                )

                if (refreshed.isAuthorized) {
                    profile = refreshed
                    storeReturnedMobileSession(refreshed)
                    statusMessage = refreshed.message.ifBlank { "Session refreshed." }
                } else {
                    // signOut blanks statusMessage, so the explanation has to be set after it, not
                    // before.
                    signOut()
                    statusMessage = refreshed.message.ifBlank { "Please sign in again." }
                }
            } catch (_: ElmebexApiError.MobileSessionInvalidated) {
                handleMobileSessionInvalidated()
            } catch (error: Exception) {
                statusMessage = error.message ?: "Unable to refresh the session right now."
            }

            isSigningIn = false
        }
    }

    fun validateSessionSilently(force: Boolean = false) {
        // Needs both a profile and isAuthenticated. Unlike refreshSession, it shows no progress
        // and leaves the message alone unless the session ends.
        val current = profile ?: return
        if (!isAuthenticated) {
            return
        }

        // For example, a call made while an earlier check is active returns at once, but force =
        // true starts a second request next to the first.
        if (!force && sessionValidationJob?.isActive == true) {
            return
        }

        sessionValidationJob = viewModelScope.launch {
            try {
                val refreshed = ElmebexApi.refreshAuthentication(
                    application = getApplication(),
                    session = current.session
                )

                if (refreshed.isAuthorized) {
                    profile = refreshed
                    storeReturnedMobileSession(refreshed)
                } else {
                    signOut()
                    statusMessage = refreshed.message.ifBlank { "Please sign in again." }
                }
            } catch (_: ElmebexApiError.MobileSessionInvalidated) {
                handleMobileSessionInvalidated()
            } catch (_: Exception) {
                // Other failures are ignored silently.
            }
        }
    }

    /**
     * By default the saved email, sealed password and remember flag stay in preferences. Passing
     * true erases them and saves remember = false, so the next launch makes no automatic sign-in.
     */
    fun signOut(clearSavedCredentials: Boolean = false) {
        isAuthenticated = false
        profile = null
        verificationCode = ""
        pendingVerificationSession = ""
        pendingVerificationEmail = ""
        statusMessage = ""
        // Runs on every sign-out, so a later request carries no mobile session token from the
        // ended session.
        ElmebexApi.clearMobileSessionToken(getApplication())
        if (clearSavedCredentials) {
            email = ""
            password = ""
            rememberCredentials = false
            prefs.edit()
                .remove("elmebex.email")
                .remove("elmebex.password")
                .putBoolean("elmebex.remember", false)
                .apply()
        }
    }

    fun handleMobileSessionInvalidated() {
        signOut()
        statusMessage = "This account was signed in on another mobile device. Please sign in again."
    }

    fun startScreen(): StartScreen {
        val current = profile ?: return StartScreen.HOME
        // For example, " AttendancePage " becomes "attendancepage".
        val startPage = current.startPage.trim().lowercase(Locale.ROOT)

        // The order decides ties. "attendancepage" with teacher-style access gives
        // CLASSROOM_ATTENDANCE. Otherwise attendance access wins even over a chat page. Any page
        // containing "chat" gives CHAT, while timesheet needs an exact match.
        return when {
            startPage == "attendancepage" && current.isTeacherStyleAccess -> StartScreen.CLASSROOM_ATTENDANCE
            current.isAttendanceAccess || startPage == "attendancepage" -> StartScreen.ATTENDANCE
            startPage.contains("chat") -> StartScreen.CHAT
            startPage == "timesheetpage" -> StartScreen.TIMESHEET
            else -> StartScreen.HOME
        }
    }

    /**
     * The screen a menu, topic or bottom-nav action of the profile opens; an action the app does
     * not know opens nothing.
     */
    fun screenForAction(action: String): StartScreen? {
        // Returns null without a profile. The same trim and lowercase apply, so " ChatPage " gives
        // CHAT. Unlike startScreen, chat here needs the exact name "chatpage".
        val current = profile ?: return null
        return when (action.trim().lowercase(Locale.ROOT)) {
            "homepage" -> StartScreen.HOME
            "studentspage" -> StartScreen.STUDENTS
            "requestchildpage" -> StartScreen.GUARDIAN_REQUEST_CHILD
            "logspage" -> StartScreen.GUARDIAN_LOGS
            "staffpage" -> StartScreen.STAFF
            "attendancepage" ->
                if (current.isTeacherStyleAccess) StartScreen.CLASSROOM_ATTENDANCE else StartScreen.ATTENDANCE
            "enrollmentspage" -> StartScreen.ENROLLMENTS
            "chatpage" -> StartScreen.CHAT
            "timesheetpage" -> StartScreen.TIMESHEET
            "leavepage" -> StartScreen.LEAVE
            "paymentspage" -> StartScreen.GUARDIAN_PAYMENTS
            "pendingfeespage" -> StartScreen.GUARDIAN_PENDING_FEES
            "registrationpage" -> StartScreen.GUARDIAN_REGISTRATION
            "payrollpage" -> StartScreen.PAYROLL
            "expensepage" -> StartScreen.EXPENSE
            "documentspage" -> StartScreen.DOCUMENTS
            "surveyspage" -> StartScreen.SURVEYS
            "unlockdoorpage" -> StartScreen.UNLOCK_DOOR
            "profilepage" -> StartScreen.PROFILE
            "accountpage" -> StartScreen.ACCOUNT
            else -> null
        }
    }

    /**
     * Clears every trace of a pending verification so verifyCode and resendCode stop acting. It is
     * shared by the password and code paths.
     */
    private fun completeAuthentication(result: AuthProfile) {
        profile = result
        isAuthenticated = true
        pendingVerificationSession = ""
        pendingVerificationEmail = ""
        verificationCode = ""
        statusMessage = result.message.ifBlank { "Signed in successfully." }
        storeReturnedMobileSession(result)

        // The saved email is trimmed and the password is sealed first. With remember off, any
        // earlier saved credentials are removed instead of being left behind.
        if (rememberCredentials) {
            prefs.edit()
                .putString("elmebex.email", email.trim())
                .putString("elmebex.password", sealPassword(password))
                .putBoolean("elmebex.remember", true)
                .apply()
        } else {
            prefs.edit()
                .remove("elmebex.email")
                .remove("elmebex.password")
                .putBoolean("elmebex.remember", false)
                .apply()
        }
    }

    private fun storeReturnedMobileSession(result: AuthProfile) {
        // A blank token is skipped, so the token stored earlier stays in place.
        val token = result.mobileSessionToken.trim()
        if (token.isNotEmpty()) {
            ElmebexApi.storeMobileSessionToken(getApplication(), token)
        }
    }

    private fun verificationStatusMessage(
        rawMessage: String,
        verificationEmail: String,
        fallbackEmail: String,
        defaultMessage: String
    ): String {
        val trimmed = rawMessage.trim()
        if (trimmed.isBlank()) {
            return defaultMessage
        }

        val normalized = trimmed.lowercase()
        if ((verificationEmail.isNotBlank() || fallbackEmail.isNotBlank()) &&
            normalized.contains("no valid email address is on file for verification")
        ) {
            return defaultMessage
        }

        return trimmed
    }

    internal companion object {
        /**
         * The Keystore alias under which the AES key is created once and looked up afterwards.
         */
        private const val PASSWORD_KEY_ALIAS = "elmebex.passwordKey"
        private const val PASSWORD_CIPHER = "AES/GCM/NoPadding"
        /**
         * A 12-byte IV, matched by the 128-bit tag length used when opening.
         */
        private const val GCM_IV_BYTES = 12

        /**
         * The remembered password as preferences keep it: AES-GCM under a key that never leaves the
         * Android Keystore, the IV first, Base64-encoded.
         */
        internal fun sealPassword(password: String): String {
            val cipher = Cipher.getInstance(PASSWORD_CIPHER)
            // No IV is passed, so the provider generates a fresh random one for each seal, read
            // back through cipher.iv.
            cipher.init(Cipher.ENCRYPT_MODE, passwordKey())
            // The layout is the 12 IV bytes, then the ciphertext with the GCM tag appended,
            // encoded without line breaks.
            return Base64.encodeToString(cipher.iv + cipher.doFinal(password.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
        }

        /** The remembered password, "" when none is kept or it no longer opens (e.g. a backup restored without its key). */
        private fun openSavedPassword(sealed: String): String {
            if (sealed.isEmpty()) return ""
            return runCatching {
                val bytes = Base64.decode(sealed, Base64.NO_WRAP)
                // Takes the first GCM_IV_BYTES bytes of the decoded value as the IV and expects a
                // 128-bit tag.
                val spec = GCMParameterSpec(128, bytes, 0, GCM_IV_BYTES)
                val cipher = Cipher.getInstance(PASSWORD_CIPHER)
                cipher.init(Cipher.DECRYPT_MODE, passwordKey(), spec)
                // Decrypts everything after the IV. Bad Base64, a value that is too short, a
                // failed tag check or a missing key all throw, and runCatching turns that into "".
                String(cipher.doFinal(bytes, GCM_IV_BYTES, bytes.size - GCM_IV_BYTES), Charsets.UTF_8)
            }.getOrDefault("")
        }

        /**
         * Reloads the AndroidKeyStore on each call and returns the key under the alias when
         * present. Otherwise it generates an AES key limited to GCM without padding for encryption
         * and decryption, which later calls then find.
         */
        private fun passwordKey(): SecretKey {
            val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            (keyStore.getKey(PASSWORD_KEY_ALIAS, null) as? SecretKey)?.let { return it }
            val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
            generator.init(
                KeyGenParameterSpec.Builder(PASSWORD_KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build()
            )
            return generator.generateKey()
        }
    }
}
