package unnamed

/* The app's event bus under the names the screens use: greenrobot's EventBus and its annotation. */

typealias EventBus = org.greenrobot.eventbus.EventBus
/**
 * All three names are the same class, so code using any of them works on the same bus type.
 */
typealias AppEventBus = org.greenrobot.eventbus.EventBus
typealias EventDispatcher = org.greenrobot.eventbus.EventBus
typealias Subscribe = org.greenrobot.eventbus.Subscribe
typealias EventSubscriber = org.greenrobot.eventbus.Subscribe
