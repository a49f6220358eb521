package ru.dratelin.vpn.ui

// Тип содержимого элемента списка по умолчанию: всегда null.
internal object NullContentType : (Any?) -> Nothing? {
    /**
     * Nothing? allows only null, so every item reports the same content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
