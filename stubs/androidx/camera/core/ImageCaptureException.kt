// Stand-in for CameraX (androidx.camera, not served by the registry here): a device stand-in with no
// camera behind it; only the members this app calls.
package androidx.camera.core

class ImageCaptureException(message: String) : Exception(message)
