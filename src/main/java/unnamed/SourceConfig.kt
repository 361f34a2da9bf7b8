/*
 * Extends an annotation argument with an optional dispatcher name and an optional config class id;
 * either one may be null.
 */
package unnamed

import kotlin.reflect.jvm.internal.impl.load.java.structure.JavaAnnotationArgument
import kotlin.reflect.jvm.internal.impl.name.ClassId
import kotlin.reflect.jvm.internal.impl.name.Name

public interface SourceConfig : JavaAnnotationArgument {
    public fun getDispatcher(): Name?
    public fun getConfig(): ClassId?
}
