package org.dalbelio.phonesentry

import android.app.Application

import org.dalbelio.phonesentry.privileged.PrivilegeBootstrap
import org.dalbelio.phonesentry.update.UpdateNotifications
import org.dalbelio.phonesentry.update.UpdateWorker

class PbwcApplication : Application() {

    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        // Lift hidden-API restrictions before the container is built.
        PrivilegeBootstrap.allowHiddenApis()
        // container is lateinit, so reading it before this assignment throws
        // UninitializedPropertyAccessException.
        container = AppContainer(this)
        // Start the privileged service bridge.
        container.privilege.start()
        // Notification channel and periodic update work.
        UpdateNotifications.ensureChannel(this)
        // The channel already exists here, so update notifications have somewhere to post.
        UpdateWorker.schedule(this)
    }
}
