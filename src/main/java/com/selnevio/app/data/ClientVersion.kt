package com.selnevio.app.data

/**
 * Информация о версии клиентского приложения
 */
class ClientVersion {

    /** Статус необходимости обновления */
    var state: ClientVersionState? = null

    /** Минимальная поддерживаемая версия приложения */
    var minimalSupportedVersion: Int? = null
}
