package com.brirorel.sdk;

/**
 * Handler registered by name through BriroRel.addJsMethod; it is given one JsContext per call.
 */
public interface JsConsumer {
    void apply(JsContext jsContext);
}
