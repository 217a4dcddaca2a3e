package utils

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import vn.dravatra.background.removebg.App

/**
 * Whether the main screen may go on without asking for storage: from API 29 writing to shared
 * storage needs no permission, and from API 33 reading images needs none that this app asks for.
 */
object PermissionUtils {
    fun isWriteStoragePermissionGranted(): Boolean =
        Build.VERSION.SDK_INT >= 29 || isGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)

    fun isStoragePermissionGranted(): Boolean =
        Build.VERSION.SDK_INT >= 33 || isGranted(Manifest.permission.READ_EXTERNAL_STORAGE)

    private fun isGranted(permission: String): Boolean =
        ContextCompat.checkSelfPermission(App.getContext(), permission) == PackageManager.PERMISSION_GRANTED
}
