package unnamed

import kotlin.reflect.jvm.internal.impl.builtins.KotlinBuiltIns
import kotlin.reflect.jvm.internal.impl.storage.LockBasedStorageManager

class FallbackBuiltIns : KotlinBuiltIns(LockBasedStorageManager("FallbackBuiltIns")) {
    init {
        this.f(true)
    }

    override fun M(): BuiltInsPlatformPart.Default = BuiltInsPlatformPart.Default

    companion object {
        /**
         * One shared instance, created when the companion object is first loaded.
         */
        val instance: KotlinBuiltIns = FallbackBuiltIns()
    }
}
