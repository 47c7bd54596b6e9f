// Stands in for Flutter's engine, which can't run here: it only carries the messenger between the app
// and the Flutter side.
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine {
    class DartExecutor { val binaryMessenger = BinaryMessenger() }

    val dartExecutor = DartExecutor()
}
