package com.zalvono.bee.cam.domain.camera

/** A camera of the station. */
data class Camera(val id: Int, val name: String, val status: CameraStatus)
