/*
 * Supplies one shared KotlinBuiltIns that builds its built-ins module at construction and accepts
 * every platform-dependent declaration through its filter.
 */
package unnamed

import kotlin.reflect.jvm.internal.impl.builtins.KotlinBuiltIns
import kotlin.reflect.jvm.internal.impl.descriptors.deserialization.PlatformDependentDeclarationFilter
import kotlin.reflect.jvm.internal.impl.storage.LockBasedStorageManager

class FallbackBuiltIns : KotlinBuiltIns(LockBasedStorageManager("FallbackBuiltIns")) {
    init {
        // This runs in init, so the module exists before the companion instance is handed out.
        this.createBuiltInsModule(true)
    }

    override fun getPlatformDependentDeclarationFilter(): PlatformDependentDeclarationFilter = PlatformDependentDeclarationFilter.All.INSTANCE

    companion object {
        val instance: KotlinBuiltIns = FallbackBuiltIns()
    }
}
