/*
 * Carries either a scan job with its outcome or a lifecycle registry with an event. run either
 * calls the scan helper's warning, failure or finish handler, or hands the event to the registry.
 * The fields hold different types depending on the constructor, so run casts them according to
 * kind.
 */
package app.scan

import android.util.Log

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry

import app.audio.AppState
import app.scanjobs.ScanJob

import com.sc.scorecreator.R

/**
 * Runnable that either reports a scan outcome (kind 0) or dispatches a lifecycle event once (kind 1).
 */
class DeferredCallback : Runnable {
    val kind: Int
    val target: Any?
    var flag: Boolean = false
    val payload: Any?

    constructor(job: ScanJob?, serviceChanged: Boolean, error: String?) {
        kind = 0
        target = job
        flag = serviceChanged
        payload = error
    }

    constructor(registry: LifecycleRegistry, event: Lifecycle.Event) {
        kind = 1
        payload = registry
        target = event
    }

    override fun run() {
        when (kind) {
            0 -> {
                val job = target as ScanJob
                val ctrl: ScanImagesHelper = job.helper as ScanImagesHelper
                // A service change takes precedence, and then neither the error nor the job result
                // is read.
                if (this.flag) {
                    Log.w("ScanImagesHelper", "The scanning service no longer serves service version 1")
                    ctrl.showWarning(AppState.context.getString(R.string.scan_service_changed))
                } else {
                    val errorCode = this.payload as String?
                    if (errorCode != null) {
                        ctrl.onScanFailed(errorCode)
                    } else {
                        val msg = job.result as String?
                        ctrl.onScanFinished(msg)
                    }
                }
            }

            else -> if (!this.flag) {
                val registry = this.payload as LifecycleRegistry
                registry.handleLifecycleEvent(target as Lifecycle.Event)
                this.flag = true
            }
        }
    }
}
