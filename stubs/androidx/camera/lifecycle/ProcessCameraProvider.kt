// Stand-in for CameraX (androidx.camera, not served by the registry here): a device stand-in with no
// camera behind it; only the members this app calls.
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.CameraSelector
import androidx.camera.core.UseCase
import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor

class ProcessCameraProvider private constructor() {

    /** The provider's future: with no camera device it always fails. */
    class ProviderFuture internal constructor() {
        fun addListener(listener: Runnable, executor: Executor) {
            executor.execute(listener)
        }

        fun get(): ProcessCameraProvider = throw ExecutionException(IllegalStateException("no camera device"))
    }

    fun unbindAll() {}

    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase?) {}

    companion object {
        @JvmStatic
        fun getInstance(context: Context): ProviderFuture = ProviderFuture()
    }
}
