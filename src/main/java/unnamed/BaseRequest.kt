package unnamed

/**
 * Has no body, so subclasses inherit FileReadKt behaviour unchanged.
 */
open class BaseRequest : FileReadKt()
