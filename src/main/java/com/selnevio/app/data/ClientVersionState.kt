package com.selnevio.app.data

/**
 * Статус версии приложения
 */
enum class ClientVersionState {

    /** Версия актуальная */
    OK,

    /** Доступно обновление клиента */
    UPDATE_AVAILABLE,

    /** Требуется обновление клиента */
    UPDATE_REQUIRED
}
