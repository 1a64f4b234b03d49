/*
 * Builds one flow's object graph in dependency order, starting with storage. clean resets the
 * flow's state between runs.
 */
package com.sdk.getidlib.app.di

import android.content.Context
import com.sdk.getidlib.app.di.network.NetworkComponent
import com.sdk.getidlib.app.di.presentation.PresentationComponent
import com.sdk.getidlib.app.di.repository.RepositoryComponent
import com.sdk.getidlib.app.di.storage.StorageComponent
import com.sdk.getidlib.presentation.global.Navigator

/**
 * The object graph of one flow: storage, network, repositories and the presenters' factories.
 */
class DI(context: Context) {
    /**
     * Each component takes the ones above it, so this order cannot change.
     */
    val storage = StorageComponent(context.applicationContext)
    val network = NetworkComponent(storage)
    val repository = RepositoryComponent(context.applicationContext, storage, network)
    val presentation = PresentationComponent(storage, repository)

    /**
     * The activity showing the flow; set while it exists.
     */
    var navigator: Navigator? = null

    fun clean() {
        storage.clean()
        // Network clients and repositories are kept; only the runtime states and the navigator are
        // reset.
        navigator = null
    }
}
