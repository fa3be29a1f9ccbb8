/*
 * Builds the camera settings screen for a fragment by passing its five view models, a navigation
 * controller and ten click callbacks into CamSettingsScreen. Most callbacks open a camera editing
 * activity and pass the fragment's camera id under the "camId" extra. The others open user
 * management or multi-view, open a web page, or finish the host activity. The class keeps no state
 * of its own and reads everything from the fragment, so the callbacks must fire while the fragment
 * is attached, because requireContext and requireActivity throw otherwise.
 */
package com.zalvono.bee.cam.ui.settings

import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.zalvono.bee.cam.ui.more.BCSystemSettingActivity
import com.zalvono.dscam.cameraedit.CamAdjustActivity
import com.zalvono.dscam.cameraedit.CamDetectSettingsActivity
import com.zalvono.dscam.cameraedit.CamDeviceManagementActivity
import com.zalvono.dscam.cameraedit.CamEditConnectionActivity
import com.zalvono.dscam.cameraedit.CamVideoAndAudioFormatActivity
import com.zalvono.dscam.utils.SynoUtils

internal class CamSettingsContent(
    private val fragment: CamSettingsFragment,
    private val navController: NavHostController,
) {

    @Composable
    operator fun invoke() {
        // The callbacks are passed by position, so their order must match CamSettingsScreen's
        // parameters, or buttons would open the wrong screens.
        CamSettingsScreen(
            fragment.camSettingsViewModel,
            fragment.camSharingViewModel,
            fragment.camSDCardViewModel,
            fragment.camRecViewModel,
            fragment.camDetectionViewModel,
            navController,
            {
                val intent = Intent(fragment.requireContext(), CamDeviceManagementActivity::class.java)
                intent.putExtra("camId", fragment.cameraId)
                fragment.startActivity(intent)
            },
            {
                val intent = Intent(fragment.requireContext(), CamDetectSettingsActivity::class.java)
                intent.putExtra("camId", fragment.cameraId)
                // This is the only editor started through detectionTargetLauncher, so the fragment
                // receives a result when detection settings close.
                fragment.detectionTargetLauncher.launch(intent)
            },
            {
                val intent = Intent(fragment.requireContext(), CamVideoAndAudioFormatActivity::class.java)
                intent.putExtra("camId", fragment.cameraId)
                fragment.startActivity(intent)
            },
            {
                val intent = Intent(fragment.requireContext(), CamAdjustActivity::class.java)
                intent.putExtra("camId", fragment.cameraId)
                fragment.startActivity(intent)
            },
            {
                val intent = Intent(fragment.requireContext(), CamEditConnectionActivity::class.java)
                intent.putExtra("camId", fragment.cameraId)
                fragment.startActivity(intent)
            },
            {
                fragment.startActivity(
                    BCSystemSettingActivity.createUserManagementIntent(fragment.requireContext())
                )
            },
            {
                fragment.openMultiView()
            },
            {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://sy.to/beecamshare"))
                // Web pages go through the helper, tagged with the fragment's tagName, instead of
                // a plain startActivity call.
                SynoUtils.startActivityWithFlag(fragment.tagName, fragment.requireContext(), intent)
            },
            {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://sy.to/beecamunavailble"))
                SynoUtils.startActivityWithFlag(fragment.tagName, fragment.requireContext(), intent)
            },
            {
                // This ends the whole host activity, not just this fragment.
                fragment.requireActivity().finish()
            },
        )
    }
}
