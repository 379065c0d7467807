// Stand-in for CameraX (androidx.camera, not served by the registry here): a device stand-in with no
// camera behind it; only the members this app calls.
package androidx.camera.core

class CameraSelector private constructor(val lensFacing: Int) {

    companion object {
        @JvmField
        val DEFAULT_BACK_CAMERA: CameraSelector = CameraSelector(1)
        @JvmField
        val DEFAULT_FRONT_CAMERA: CameraSelector = CameraSelector(0)
    }
}
