/*
 * Runs the app's single activity and its permission screens. onCreate builds the Room database,
 * TokenStore and ClientsRepository, hands the UI to OnCreateContent and starts locationSyncLoop in
 * the activity's lifecycle scope. onStop records when the app left view, and onRestart compares
 * that time with the stored lock timeout to drop isLoggedIn and stop LocationService, unless
 * allowReturnFromExternalActivity flagged the return. The permission helpers decide both whether
 * LocationService may run and what the shared PermissionGate screen asks for.
 */
package com.lorsario.cobrosnative1

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.lifecycleScope
import androidx.room.Room
import com.lorsario.cobrosnative1.data.ClientsRepository
import com.lorsario.cobrosnative1.data.TokenStore
import com.lorsario.cobrosnative1.data.local.AppDatabase
import kotlinx.coroutines.launch

/**
 * Holds the login flag and the lock-on-return timing; database, store and repository are made
 * again on each onCreate.
 */
class MainActivity : ComponentActivity() {
    /** Read and written by MainActivityOnCreateContent while composing. */
    val isLoggedIn = mutableStateOf(false)

    /**
     * Assigned in onCreate, before onRestart can ever read the lock timeout from it.
     */
    private lateinit var store: TokenStore
    /**
     * SystemClock.elapsedRealtime keeps counting through deep sleep, so time with the screen off
     * counts towards the lock.
     */
    private var stoppedAt = 0L
    /**
     * Set by allowReturnFromExternalActivity and cleared by the next onRestart, so it excuses a
     * single return only.
     */
    internal var returningFromExternal = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val database = Room.databaseBuilder(applicationContext, AppDatabase::class.java, "cobros.db").build()
        store = TokenStore(this)
        val repository = ClientsRepository(store, database)
        setContent { MaterialTheme { OnCreateContent(this, database).Content() } }
        // Bound to lifecycleScope, the sync loop is cancelled when the activity is destroyed and
        // starts again with the next onCreate.
        lifecycleScope.launch { locationSyncLoop(this@MainActivity, repository) }
    }

    override fun onStop() {
        super.onStop()
        stoppedAt = SystemClock.elapsedRealtime()
    }

    // Back after the lock timeout asks for the login again, unless the app itself sent the user
    // to the outside activity (camera, gallery) through allowReturnFromExternalActivity.
    override fun onRestart() {
        super.onRestart()
        // Measured before the flag check. For example, stopped at 100 000 ms and restarted at 460
        // 000 ms gives away = 360 000, six minutes.
        val away = SystemClock.elapsedRealtime() - stoppedAt
        // A flagged return skips the lock however long it took, and clears the flag for the next
        // time.
        if (returningFromExternal) {
            returningFromExternal = false
            return
        }
        // The timeout comes from a suspend getter, so the check runs in a coroutine and the
        // logged-in screen stays until it finishes.
        lifecycleScope.launch {
            // A 5-minute timeout gives a limit of 300 000 ms, so the six-minute absence above logs
            // out; an absence of exactly the limit does not.
            if (isLoggedIn.value && away > store.getLockTimeoutMinutes() * 60_000L) {
                isLoggedIn.value = false
                stopLocationService()
            }
        }
    }

    fun startLocationService() {
        // ContextCompat.startForegroundService requires the service to call startForeground soon
        // after; LocationService does so, or stops itself when location permission is missing.
        ContextCompat.startForegroundService(this, Intent(this, LocationService::class.java))
    }

    fun stopLocationService() {
        stopService(Intent(this, LocationService::class.java))
    }
}

@Composable
fun MainContent(activity: MainActivity, database: AppDatabase) {
    // MainActivityOnCreateContent returns a composable function, which is invoked at once.
    MainActivityOnCreateContent(activity, database)()
}

/** Called right before the camera or the gallery opens, so coming back from it isn't locked. */
fun allowReturnFromExternalActivity(context: Context) {
    // Unwraps ContextWrapper layers until the activity is reached; a context with no MainActivity
    // inside leaves this a no-op.
    var c: Context? = context
    while (c is ContextWrapper && c !is MainActivity) c = c.baseContext
    (c as? MainActivity)?.returningFromExternal = true
}

/**
 * Either grant satisfies hasLocationPermission; both are requested together so the system dialog
 * can offer precise or approximate.
 */
private val locationPermissions = arrayOf(
    Manifest.permission.ACCESS_FINE_LOCATION,
    Manifest.permission.ACCESS_COARSE_LOCATION,
)

/** The dangerous permissions the manifest asks for: location and the camera. */
private val requiredPermissions = locationPermissions + Manifest.permission.CAMERA

private fun granted(context: Context, permission: String) =
    ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

internal fun hasLocationPermission(context: Context) = locationPermissions.any { granted(context, it) }

/** The camera, and the location either precise or approximate (Android lets the person choose). */
fun checkAllRequiredPermissions(context: Context): Boolean =
    hasLocationPermission(context) && granted(context, Manifest.permission.CAMERA)

/**
 * FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an activity.
 */
private fun openAppSettings(context: Context) {
    context.startActivity(
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    )
}

/**
 * One permission screen: asks for [permissions] and calls [onGranted] when [granted] says so, also
 * on coming back from the system settings. Once a refusal is final, the settings button shows.
 */
@Composable
private fun PermissionGate(
    title: String,
    message: String,
    permissions: Array<String>,
    granted: (Context) -> Boolean,
    onGranted: () -> Unit,
    askLabel: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit,
    settingsLabel: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit,
) {
    val context = LocalContext.current
    // Held with remember, so it starts false again whenever the gate leaves and re-enters
    // composition.
    var deniedForGood by remember { mutableStateOf(false) }
    // Success is judged by granted(context), not by the result map, so one location grant is
    // enough even if the other was refused. Otherwise deniedForGood turns true when a refused
    // permission no longer gets a rationale, which after a refusal means only the settings page
    // can grant it.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        if (granted(context)) onGranted()
        else deniedForGood = result.filterValues { !it }.keys.any { p ->
            (context as? Activity)?.let { !ActivityCompat.shouldShowRequestPermissionRationale(it, p) } ?: false
        }
    }
    // Runs on each resume, so granting in the system settings and coming back moves on without
    // another tap; onGranted may therefore be called more than once.
    LifecycleResumeEffect(Unit) {
        if (granted(context)) onGranted()
        onPauseOrDispose { }
    }
    Column(
        modifier = Modifier.fillMaxSize().background(Color(0xFF0B1220)).padding(28.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(title, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        Text(message, color = Color(0xFFCBD5E1), fontSize = 14.sp, textAlign = TextAlign.Center)
        Button(
            onClick = { launcher.launch(permissions) },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF10B981)),
            content = askLabel,
        )
        // Before a final refusal only the main button shows, and it still brings up the system
        // dialog.
        if (deniedForGood) TextButton(onClick = { openAppSettings(context) }, content = settingsLabel)
    }
}

/** Either fine or coarse location is enough. */
@Composable
fun LocationPermissionGate(onPermissionGranted: () -> Unit) {
    // Location only; the camera is left for PermissionsGateAll.
    PermissionGate(
        title = "Ubicación necesaria",
        message = "La app usa tu ubicación para el mapa de clientes, los pagos y las visitas.",
        permissions = locationPermissions,
        granted = ::hasLocationPermission,
        onGranted = onPermissionGranted,
        askLabel = locationAskLabel,
        settingsLabel = locationSettingsLabel,
    )
}

@Composable
fun PermissionsGateAll(onAllGranted: () -> Unit) {
    // onAllGranted runs only once the camera and at least one of the two location permissions are
    // granted.
    PermissionGate(
        title = "Permisos necesarios",
        message = "Para cobrar necesitas permitir la ubicación y la cámara.",
        permissions = requiredPermissions,
        granted = ::checkAllRequiredPermissions,
        onGranted = onAllGranted,
        askLabel = allPermissionsAskLabel,
        settingsLabel = allPermissionsSettingsLabel,
    )
}
