// Stand-in for CameraX (androidx.camera, not served by the registry here): a device stand-in with no
// camera behind it; only the members this app calls.
package androidx.camera.video

open class VideoRecordEvent internal constructor() {

    class Start internal constructor() : VideoRecordEvent()

    class Finalize internal constructor(val error: Int) : VideoRecordEvent() {
        fun hasError(): Boolean = error != 0
    }
}
