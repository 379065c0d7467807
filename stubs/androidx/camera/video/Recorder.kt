// Stand-in for CameraX (androidx.camera, not served by the registry here): a device stand-in with no
// camera behind it; only the members this app calls.
package androidx.camera.video

import android.content.Context
import androidx.core.util.Consumer
import java.util.concurrent.Executor

class Recorder private constructor() {

    fun prepareRecording(context: Context, options: FileOutputOptions): PendingRecording = PendingRecording()

    class Builder {
        fun setQualitySelector(selector: QualitySelector): Builder = this
        fun build(): Recorder = Recorder()
    }
}

class PendingRecording internal constructor() {

    /** With no camera device the recording finalizes at once with an error. */
    fun start(executor: Executor, listener: Consumer<VideoRecordEvent>): Recording {
        executor.execute { listener.accept(VideoRecordEvent.Finalize(1)) }
        return Recording()
    }
}

class Recording internal constructor() {
    fun stop() {}
}
