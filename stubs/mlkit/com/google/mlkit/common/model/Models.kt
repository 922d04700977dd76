// Stand-in for ML Kit's model management (com.google.mlkit:common), which the registry can't serve
// whole with the translate plugin it needs: it only keeps the set of downloaded language models.
package com.google.mlkit.common.model

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.nl.translate.TranslateRemoteModel
import java.util.concurrent.ConcurrentHashMap

class DownloadConditions private constructor(val wifiRequired: Boolean) {
    class Builder {
        private var wifi = false
        fun requireWifi() = apply { wifi = true }
        fun build() = DownloadConditions(wifi)
    }
}

/** The language models on this "phone", by code; download adds one, delete removes it. */
class RemoteModelManager private constructor() {
    internal val downloaded: MutableSet<String> = ConcurrentHashMap.newKeySet()

    fun getDownloadedModels(type: Class<TranslateRemoteModel>): Task<Set<TranslateRemoteModel>> =
        Tasks.forResult(downloaded.map { TranslateRemoteModel.Builder(it).build() }.toSet())

    fun isModelDownloaded(model: TranslateRemoteModel): Task<Boolean> = Tasks.forResult(model.language in downloaded)

    fun download(model: TranslateRemoteModel, conditions: DownloadConditions): Task<Void> {
        downloaded += model.language
        return Tasks.forResult(null)
    }

    fun deleteDownloadedModel(model: TranslateRemoteModel): Task<Void> {
        downloaded -= model.language
        return Tasks.forResult(null)
    }

    companion object {
        private val instance = RemoteModelManager()
        @JvmStatic fun getInstance() = instance
    }
}
