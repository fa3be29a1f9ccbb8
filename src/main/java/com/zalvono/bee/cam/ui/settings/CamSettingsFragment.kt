/*
 * Hosts the camera settings in Compose for the camera given as "camId" in the fragment arguments.
 * Five view models are created lazily, each through a factory that receives the application
 * context and that camera id. The Compose content gets this fragment and a remembered nav
 * controller, so it can reach the view models, the multi-view launcher and the detection-target
 * launcher. When the detection-target screen returns, the detection settings are loaded again.
 */
package com.zalvono.bee.cam.ui.settings

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.compose.rememberNavController
import com.zalvono.bee.cam.ui.settings.recording.CamRecViewModel
import com.zalvono.bee.cam.ui.settings.sdcard.CamSDCardViewModel
import com.zalvono.bee.cam.ui.settings.sharing.CamSharingViewModel
import com.zalvono.dscam.cameraedit.CamDetectSettingsViewModel
import com.zalvono.dscam.cameraedit.CamMultiViewActivity
import com.zalvono.svslib.core.define.TagName

/** The settings of the camera given in the arguments as "camId" (CamSettingsContent). */
class CamSettingsFragment : Fragment(), TagName {
    /**
     * Read on every access. requireArguments() throws if no arguments were set, and getInt yields
     * 0 when "camId" is missing.
     */
    val cameraId: Int get() = requireArguments().getInt("camId")

    /**
     * Created on first access and scoped to this fragment, so they survive configuration changes.
     * Each factory reads cameraId at creation time, which means the arguments must already be set
     * by then.
     */
    val camSettingsViewModel: CamSettingsViewModel by cameraViewModels(::CamSettingsViewModel)
    val camSharingViewModel: CamSharingViewModel by cameraViewModels(::CamSharingViewModel)
    val camSDCardViewModel: CamSDCardViewModel by cameraViewModels(::CamSDCardViewModel)
    val camRecViewModel: CamRecViewModel by cameraViewModels(::CamRecViewModel)
    val camDetectionViewModel: CamDetectSettingsViewModel by cameraViewModels(::CamDetectSettingsViewModel)

    /** The detection target screen: when it returns, the detection settings are read again. */
    val detectionTargetLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // Runs whatever the result code is: any return from the target screen reloads detection
        // settings.
        camDetectionViewModel.loadWhenResume()
    }

    fun openMultiView() {
        // Opens multi-view for this same camera under the same "camId" extra.
        startActivity(Intent(requireContext(), CamMultiViewActivity::class.java).putExtra("camId", cameraId))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ComposeView(requireContext()).apply {
            // CamSettingsContent returns a composable that is invoked at once.
            // rememberNavController keeps one controller across recompositions.
            setContent { CamSettingsContent(this@CamSettingsFragment, rememberNavController())() }
        }

    /**
     * Passes the application context, not the activity, to each view model. crossinline is needed
     * because create runs inside the initializer lambda, and reified is needed for viewModels.
     */
    private inline fun <reified VM : ViewModel> cameraViewModels(crossinline create: (Context, Int) -> VM) =
        viewModels<VM> { viewModelFactory { initializer { create(requireContext().applicationContext, cameraId) } } }
}
