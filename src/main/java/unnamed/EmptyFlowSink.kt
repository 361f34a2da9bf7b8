package unnamed

/**
 * FlowSink over Any that declares no body or members of its own.
 */
class EmptyFlowSink : FlowSink<Any>
