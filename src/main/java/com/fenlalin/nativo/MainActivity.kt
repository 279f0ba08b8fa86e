/*
 * Gates the app's main screen on local activation and subscription state, then runs device checks
 * and update prompts. onCreate reads encrypted preferences: inactive or expired devices get an
 * activation or expiry screen, and valid ones set flowStarted and call runSecurityChecks. While
 * flowStarted is still false, onResume retries for authenticated users with an active
 * subscription. It either validates online in a lifecycle-bound coroutine or accepts a recent
 * offline validation, and once the flow has started it calls checkForAppUpdate. runSecurityChecks
 * gathers root, tamper, debugger and emulator signals into a SecurityReport, then either hands a
 * critical report to the UI thread or continues with a Play Integrity token request.
 */
package com.fenlalin.nativo

import android.app.AlertDialog
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.Toast
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import app.core.ActivityBase
import app.core.AppDispatchers
import app.core.ComposeContentFactory
import app.core.ComposeContentHelper
import app.core.CoroutineLauncher
import app.core.CoroutineNameSupervisor
import app.core.DetectionResult
import app.core.DispatchRunnable
import app.core.FunctionsClient
import app.core.IntegrityResultHandler
import app.core.IntegrityTokenCallback
import app.core.LifecycleScope
import app.core.LifecycleScopeInit
import app.core.SecurityReport
import app.core.Severity
import app.core.SubscriptionPrefs
import app.core.SubscriptionValidation
import app.core.TaskListenerAdapter
import app.core.ThreatType
import app.core.AppInitializer
import app.core.UiDispatcher
import app.core.UiDispatcherHolder
import app.core.UpdateDownloadListener
import com.fenlalin.nativo.auth.AuthManager
import com.fenlalin.nativo.firebase.FirebaseManager
import com.fenlalin.nativo.firebase.UpdateStatus
import com.fenlalin.nativo.firebase.ValidationResult
import com.google.android.play.core.integrity.IntegrityManager
import com.google.android.play.core.integrity.IntegrityManagerFactory
import com.google.android.play.core.integrity.IntegrityTokenRequest
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.util.UUID
import kotlin.coroutines.CoroutineContext

class MainActivity : ActivityBase() {

    /**
     * Plain preferences file opened in onCreate; checkForAppUpdate opens the same file by name
     * rather than through this field.
     */
    lateinit var sharedPrefs: SharedPreferences
    /**
     * Set once a subscription has been accepted in onCreate or onResume. While it is false,
     * onResume repeats the subscription check; once it is true, onResume only warns about the
     * overlay permission and checks for updates.
     */
    var flowStarted = false


    /** Inicializa la app y las SharedPreferences plain y cifradas. */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        AppInitializer.initialize(this)

        sharedPrefs = getSharedPreferences("fenlalin_config", MODE_PRIVATE)

        // The master key and encrypted file must exist before any SubscriptionPrefs read below,
        // since every activation and expiry check in this class goes through
        // SubscriptionPrefs.prefs.
        val masterKey = MasterKey.Builder(this).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
        SubscriptionPrefs.prefs = EncryptedSharedPreferences.create(
            this,
            "fenlalin_secure",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )

        // Sin activación: mostrar la pantalla de activación
        if (!SubscriptionPrefs.prefs.getBoolean("is_activated", false)) {
            // Returning here leaves flowStarted false, so the following onResume goes through the
            // subscription branch instead of straight to the update check.
            ComposeContentHelper.setContent(this, composableLambdaInstance(-398643109, true, ComposeContentFactory(this, 1)))
            return
        }

        // Un vencimiento de 0 significa suscripción sin fecha de expiración
        val expiresAt = SubscriptionPrefs.prefs.getLong("subscription_expires_at", 0L)
        val now = System.currentTimeMillis()
        // The comparison is inclusive: with expiresAt = 1000 and now = 1000 the subscription still
        // counts as valid, and only now = 1001 falls through to the expiry path.
        if (expiresAt == 0L || now <= expiresAt) {
            flowStarted = true
            runSecurityChecks()
            return
        }

        // Suscripción vencida: desactivar y mostrar la pantalla correspondiente
        SubscriptionPrefs.prefs.edit().putBoolean("has_active_subscription", false).apply()
        SubscriptionPrefs.prefs.edit().putBoolean("is_activated", false).apply()
        ComposeContentHelper.setContent(this, composableLambdaInstance(568419026, true, ComposeContentFactory(this, 3)))
    }

    /** Verifica la suscripción; sin conexión se toleran hasta 6 horas desde la última validación. */
    override fun onResume() {
        super.onResume()
        // This only warns: the flow continues without the overlay permission, and the toast
        // reappears on every resume until the permission is granted.
        if (flowStarted && !android.provider.Settings.canDrawOverlays(this)) {
            Toast.makeText(this, "Se necesita el permiso de superposición para usar el widget", Toast.LENGTH_LONG).show()
        }
        if (!flowStarted) {
            val authManager = AuthManager(this)
            // Unauthenticated users skip the whole block, so nothing is validated, flowStarted
            // stays false and no update check runs.
            if (authManager.isAuthenticated()) {
                
                // Verificación local de suscripción primero
                if (!SubscriptionPrefs.hasActiveSubscription) {
                    return // Bloqueado por falta de suscripción
                }

                // The token is fetched before the connectivity test, so the offline path obtains
                // one too, although only the online path passes it on.
                val token = app.core.TaskAwaiter.awaitToken(this).token()
                
                // Verificamos primero si tiene conexión a internet
                val hasInternet = com.fenlalin.nativo.firebase.NetworkUtils.isOnline(this)
                
                if (hasInternet) {
                    // Obtener (o crear una única vez) el scope ligado al ciclo de vida
                    val activityLifecycle = lifecycle
                    // The lifecycle keeps at most one scope in scopeRef. compareAndSet installs a
                    // new one only while the slot is empty; if another caller won the race, the
                    // loop reads that caller's scope instead. As a result, the init job is
                    // launched only for the scope actually installed.
                    var scope = activityLifecycle.scopeRef.get() as LifecycleScope?
                    while (scope == null) {
                        val context: CoroutineContext = CoroutineNameSupervisor(null) +
                                (UiDispatcherHolder.dispatcher as UiDispatcher).immediateDispatcher
                        val created = LifecycleScope(activityLifecycle, context)
                        if (activityLifecycle.scopeRef.compareAndSet(null, created)) {
                            CoroutineLauncher.launch(
                                created,
                                (UiDispatcherHolder.dispatcher as UiDispatcher).immediateDispatcher,
                                0,
                                LifecycleScopeInit(created, null),
                                2
                            )
                            scope = created
                        } else {
                            scope = activityLifecycle.scopeRef.get() as LifecycleScope?
                        }
                    }

                    // Con conexión, la suscripción se valida en segundo plano
                    CoroutineLauncher.launch(scope, AppDispatchers.io, 0, SubscriptionValidation(token, this, null), 2)
                    flowStarted = true
                    runSecurityChecks()
                } else {
                    // A lastValidation of 0 means there is no earlier successful validation to
                    // fall back on, so offline use is refused.
                    if (app.core.SubscriptionPrefs.lastValidation == 0L) {
                        Toast.makeText(this, "Se requiere conexión a internet para verificar la suscripción.", Toast.LENGTH_LONG).show()
                    } else {
                        val lastValidation = app.core.SubscriptionPrefs.lastValidation
                        // Detectar inmediatamente si la fecha del dispositivo fue retrocedida manualmente
                        val currentTime = System.currentTimeMillis()
                        // A clock reading earlier than the stored validation time resets
                        // lastValidation to 0, so every later offline attempt is refused until an
                        // online validation stores a new time.
                        if (currentTime < lastValidation) {
                            Toast.makeText(this, "Error de tiempo detectado. Conecta a internet.", Toast.LENGTH_LONG).show()
                            app.core.SubscriptionPrefs.lastValidation = 0L // Invalidar la validación local
                        } else if ((currentTime - lastValidation) / (1000 * 60 * 60) > 6) {
                            // Integer division truncates to whole hours: 6 h 59 min gives 6 and is
                            // still accepted, while 7 h gives 7 and shows this toast.
                            Toast.makeText(this@MainActivity, "Conexión Requerida. Llevas más de 6 horas offline.", Toast.LENGTH_LONG).show()
                        } else {
                            flowStarted = true
                            runSecurityChecks()
                        }
                    }
                }
            }
        }
        // Runs after every path that set flowStarted, including onCreate's, so each resume of a
        // started flow checks for updates.
        if (flowStarted) { checkForAppUpdate() }
    }

    /** Muestra el aviso de actualización; las opcionales se recuerdan como máximo cada 24 horas. */
    fun checkForAppUpdate() {
        // A missing timestamp reads as 0, which makes hoursSincePrompt enormous, so the first
        // optional update is always shown.
        val lastPrompt = getSharedPreferences("fenlalin_config", MODE_PRIVATE).getLong("last_update_prompt", 0L)
        // Whole hours, truncated: a prompt 23 h 59 min ago gives 23, which is still under the
        // 24-hour limit.
        val hoursSincePrompt = (System.currentTimeMillis() - lastPrompt) / 3600000
        val status = FirebaseManager.checkForUpdate()
        // This first pass only decides whether to continue: a required update always proceeds, an
        // optional one only after 24 hours, and an up-to-date app returns here.
        when (status) {
            UpdateStatus.REQUIRED -> {}
            UpdateStatus.AVAILABLE -> if (hoursSincePrompt < 24) return
            UpdateStatus.UP_TO_DATE -> return
        }

        // The status is read again here, and the dialog follows this second result.
        val currentStatus = FirebaseManager.checkForUpdate()
        val updateMessage = FirebaseManager.getUpdateMessage()
        when (currentStatus) {
            UpdateStatus.REQUIRED -> showUpdateDialog(
                "Actualización Requerida",
                updateMessage + "\n\nDebes actualizar para continuar usando la app.",
                true
            )
            UpdateStatus.AVAILABLE -> {
                showUpdateDialog("Actualización Disponible", updateMessage, false)
                // Only optional prompts record the time, so a required update is shown again on
                // every check.
                getSharedPreferences("fenlalin_config", MODE_PRIVATE).edit()
                    .putLong("last_update_prompt", System.currentTimeMillis()).apply()
            }
            UpdateStatus.UP_TO_DATE -> {}
        }
    }

    /** Diálogo de actualización; si es obligatoria no se puede cancelar. */
    fun showUpdateDialog(title: String, message: String, isRequired: Boolean) {
        val updateSizeMb = FirebaseManager.getUpdateSizeMb()
        // The size is appended only when positive, so 12 becomes " (12 MB)"; zero or a negative
        // value leaves the message unchanged.
        val sizeSuffix = if (updateSizeMb > 0) " ($updateSizeMb MB)" else ""
        val builder = AlertDialog.Builder(this).setTitle(title).setMessage(message + sizeSuffix)
            .setPositiveButton("Descargar", UpdateDownloadListener(this, isRequired))
        // An optional update gets a dismiss button. A required one has no negative button and
        // cannot be cancelled by back or outside taps, which leaves only the download action.
        if (!isRequired) {
            builder.setNegativeButton("Más Tarde", null)
        } else {
            builder.setCancelable(false)
        }
        builder.show()
    }

    /** Una validación inválida desactiva el dispositivo; si el servidor lo pide, vuelve a la activación. */
    fun handleInvalidSubscription(result: ValidationResult.Invalid) {
        // Both flags are cleared before the UI changes, so later checks treat the device as not
        // activated.
        SubscriptionPrefs.hasActiveSubscription = false
        SubscriptionPrefs.isActivated = false
        // Without requiresReactivation the current screen stays, and only the toast informs the
        // user.
        if (result.requiresReactivation) {
            ComposeContentHelper.setContent(this, composableLambdaInstance(-398643109, true, ComposeContentFactory(this, 1)))
        }
        Toast.makeText(this, result.message, Toast.LENGTH_LONG).show()
    }

    /**
     * Each probe maps its own exceptions to false, so an unreadable file, a missing command or a
     * refused socket counts as no signal rather than aborting the checks. Signals are grouped per
     * category into DetectionResult entries. Any CRITICAL entry makes the report unsafe and ends
     * the method; otherwise the Play Integrity request follows.
     */
    fun runSecurityChecks() {
        val issues = mutableListOf<DetectionResult>()

        // ── Root Detection ──
        // Verificar paquetes de gestores root
        val rootPackageInstalled = app.core.RootSignatures.ROOT_PACKAGES.any {
            // getPackageInfo throws NameNotFoundException for an absent package, which turns the
            // lookup into an installed-or-not test; any() stops at the first installed one.
            try {
                packageManager.getPackageInfo(it, PackageManager.GET_META_DATA)
                true
            } catch (_: PackageManager.NameNotFoundException) { false }
        }
        val rootFileExists = app.core.RootSignatures.ROOT_FILES.any { File(it).exists() }
        val magiskPathExists = listOf("/sbin/.magisk", "/data/adb/magisk").any { File(it).exists() }
        val busyboxExists = listOf("/system/xbin/busybox", "/system/bin/busybox", "/sbin/busybox").any { File(it).exists() }

        // Verificar build.prop inseguro
        val debuggableProp = try {
            // Only the exact first-line value "1" counts; empty output makes readLine return null,
            // which gives false.
            val p = Runtime.getRuntime().exec("getprop ro.debuggable")
            try {
                val reader = BufferedReader(InputStreamReader(p.inputStream))
                val result = reader.readLine()?.trim()
                reader.close()
                result == "1"
            } finally { p.destroy() }
        } catch (e: Exception) { false }

        // Verificar partición /system montada r/w
        val systemRW = try {
            // Any mount line containing both substrings sets the flag and stops reading.
            // p.destroy() in the finally block ends the child process on every path.
            val p = Runtime.getRuntime().exec("mount")
            try {
                val reader = BufferedReader(InputStreamReader(p.inputStream))
                var line: String?
                var found = false
                while (reader.readLine().also { line = it } != null) {
                    if (line!!.contains("/system") && line!!.contains("rw")) {
                        found = true; break
                    }
                }
                reader.close()
                found
            } finally { p.destroy() }
        } catch (e: Exception) { false }

        // Verificar binario su
        val suExists = try {
            val p = Runtime.getRuntime().exec(arrayOf("which", "su"))
            try {
                val reader = BufferedReader(InputStreamReader(p.inputStream))
                val result = reader.readLine()
                reader.close()
                result != null && result.isNotBlank()
            } finally { p.destroy() }
        } catch (e: Exception) {
            // This second attempt runs only when starting "which" itself throws, and it counts su
            // as present if the command exits with status 0.
            try {
                Runtime.getRuntime().exec("su -c echo test").waitFor() == 0
            } catch (e2: Exception) { false }
        }

        // Verificar firma de compilación de pruebas
        val testKeys = android.os.Build.TAGS?.contains("test-keys") == true

        // Verificar bases de datos de Magisk
        val magiskDetected = listOf(
                "/data/adb/magisk.db",
                "/data/data/com.topjohnwu.magisk/databases/su.db",
                "/data/user_de/0/com.topjohnwu.magisk/databases/su.db"
            ).any { try { java.io.File(it).exists() } catch (_: Exception) { false } }

        // Short codes, one per positive probe, go into the report rather than descriptions; for
        // example, a matching package plus test-keys gives [R1, R8].
        val rootSignals = mutableListOf<String>()
        if (rootPackageInstalled) rootSignals.add("R1")
        if (rootFileExists) rootSignals.add("R2")
        if (magiskPathExists) rootSignals.add("R3")
        if (busyboxExists) rootSignals.add("R4")
        if (debuggableProp) rootSignals.add("R5")
        if (systemRW) rootSignals.add("R6")
        if (suExists) rootSignals.add("R7")
        if (testKeys) rootSignals.add("R8")
        if (magiskDetected) rootSignals.add("R9")

        if (rootSignals.isNotEmpty()) {
            issues.add(DetectionResult(ThreatType.ROOT_DETECTED, Severity.CRITICAL, "Dispositivo con root detectado", rootSignals))
        }

        // ── Tampering Detection ──
        val tamperSignals = mutableListOf<String>()

        // A connected debugger is recorded here as T1 and again below as its own DEBUGGER_ATTACHED
        // issue, so it yields two critical entries.
        if (android.os.Debug.isDebuggerConnected()) {
            tamperSignals.add("T1")
        }

        // Xposed / LSPosed / EdXposed
        val xposedDetected = app.core.rootAppPackages.any {
            try {
                packageManager.getPackageInfo(it, PackageManager.GET_META_DATA)
                true
            } catch (_: PackageManager.NameNotFoundException) { false }
        } || try {
            // Throwing and catching a local exception yields the current call stack, which is
            // scanned for the listed class-name fragments; if none match, the class lookup below
            // is tried.
            throw Exception("Xposed Check")
        } catch (e: Exception) {
            e.stackTrace.any { it.className.contains("xposed") || it.className.contains("lsposed") || it.className.contains("edxposed") } ||
            try {
                Class.forName("de.robv.android.xposed.XposedBridge")
                true
            } catch (_: ClassNotFoundException) { false }
        }
        if (xposedDetected) tamperSignals.add("T2")

        // Frida
        val fridaDetected = run {
            // 1. Verificar archivos de Frida
            val fridaFiles = listOf(
                "/data/local/tmp/frida-server",
                "/data/local/tmp/re.frida.server",
                "/data/local/tmp/frida",
                "/data/local/tmp/frida-agent.so",
                "/data/local/tmp/frida-gadget.so",
                "/sdcard/frida-server",
                "/system/bin/frida-server",
                "/system/xbin/frida-server"
            )
            // The probes are joined with ||, so evaluation stops at the first positive one and the
            // later, slower probes are skipped.
            fridaFiles.any { File(it).exists() } ||

            // 2. Puertos de escucha por defecto de Frida
            listOf(27042, 27043, 27044, 27045, 27046, 27047).any { port ->
                try {
                    // Each connect attempt waits at most 50 ms, so six closed ports can cost about
                    // 300 ms. Any exception, including a timeout, counts as closed.
                    val s = java.net.Socket()
                    s.connect(java.net.InetSocketAddress("127.0.0.1", port), 50)
                    s.close()
                    true
                } catch (e: Exception) {
                    false
                }
            } ||

            // 3. Buscar librerías inyectadas en /proc/self/maps
            try {
                // Reads this process's own memory map as text and looks for the listed substrings.
                val maps = File("/proc/self/maps").readText()
                sequenceOf("frida", "gadget", "linjector").any { maps.contains(it) }
            } catch (e: Exception) {
                false
            } ||

            // 4. Buscar hilos de Frida en /proc/self/task
            try {
                val taskDir = File("/proc/self/task")
                if (taskDir.exists() && taskDir.isDirectory) {
                    // listFiles() may return null, which the elvis operator turns into false; each
                    // thread directory's comm file holds that thread's name.
                    taskDir.listFiles()?.any { threadDir ->
                        val commFile = File(threadDir, "comm")
                        if (commFile.exists()) {
                            val name = commFile.readText().trim()
                            name.contains("frida") || name.contains("gum-js-loop") || name.contains("gmain")
                        } else false
                    } ?: false
                } else false
            } catch (e: Exception) {
                false
            } ||

            // 5. Buscar patrones de Frida en maps (variantes modernas)
            try {
                val mapsContent = File("/proc/self/maps").readText()
                mapsContent.contains("frida-agent") || mapsContent.contains("frida-gadget") ||
                        mapsContent.contains("libfrida")
            } catch (e: Exception) {
                false
            } ||

            // 6. Comprobar si el puerto por defecto responde con datos
            try {
                // Unlike the port sweep, this probe needs the peer to send at least one byte
                // within the 50 ms read timeout; a read error becomes -1 and therefore false.
                val socket = java.net.Socket()
                socket.connect(java.net.InetSocketAddress("127.0.0.1", 27042), 50)
                val input = socket.getInputStream()
                val buffer = ByteArray(4)
                socket.soTimeout = 50
                val bytesRead = try { input.read(buffer) } catch (_: Exception) { -1 }
                socket.close()
                bytesRead > 0
            } catch (e: Exception) {
                false
            }
        }
        if (fridaDetected) tamperSignals.add("T3")

        // Emulador
        if (app.core.isEmulator()) {
            // The emulator result feeds both this CRITICAL tampering entry and, below, a separate
            // MEDIUM entry.
            tamperSignals.add("T4")
        }

        if (tamperSignals.isNotEmpty()) {
            issues.add(DetectionResult(ThreatType.TAMPERING_DETECTED, Severity.CRITICAL, "Manipulación de la app detectada", tamperSignals))
        }

        // ── Debugger ──
        if (android.os.Debug.isDebuggerConnected()) {
            issues.add(DetectionResult(ThreatType.DEBUGGER_ATTACHED, Severity.CRITICAL, "Depurador conectado", listOf("DEBUGGER_CONNECTED")))
        }

        // ── Emulador: independientemente del tampering, generar evento si detecta ──
        val isEmulator = app.core.isEmulator()
        if (isEmulator) {
            issues.add(DetectionResult(ThreatType.EMULATOR_DETECTED, Severity.MEDIUM, "Ejecutando en emulador", listOf("EMULATOR")))
        }

        // T4 makes the tampering entry CRITICAL, so an emulator detected by both calls is unsafe
        // even though its own entry is MEDIUM. hasHighOrMedium matters only for reports without
        // critical entries.
        val hasCritical = issues.any { it.severity == Severity.CRITICAL }
        val hasHighOrMedium = issues.any { it.severity == Severity.HIGH || it.severity == Severity.MEDIUM }
        val isSafe = !hasCritical

        val report = SecurityReport(isSafe, hasHighOrMedium, issues)

        // An unsafe report is dispatched to the UI thread, and the integrity request is never
        // made.
        if (!isSafe) {
            runOnUiThread(DispatchRunnable(17, report, this))
            return
        }

        if (hasHighOrMedium) {
            val summary = issues.map { it.type }.toString()
        }

        // Verificación de integridad con Play Integrity usando un nonce aleatorio
        val functionsClient = FunctionsClient(this)
        // The same handler is handed to onToken and also receives task failures through the
        // failure listener.
        val onResult = IntegrityResultHandler(this, 0)
        // A new random nonce for each request, handed on to the verification, so a token from an
        // earlier request, which does not carry this nonce, is refused.
        val nonce = UUID.randomUUID().toString()
        val integrityManager: IntegrityManager = IntegrityManagerFactory.create(this)
        // The request is asynchronous: runSecurityChecks returns before the token arrives, and the
        // listeners registered next carry on from there.
        val task = integrityManager.requestIntegrityToken(IntegrityTokenRequest.builder().setNonce(nonce).build())
        val onToken = IntegrityTokenCallback(1, functionsClient, onResult, nonce)
        task.addOnSuccessListener(TaskListenerAdapter(onToken, 0)).addOnFailureListener(TaskListenerAdapter(onResult, 1))
    }

}
