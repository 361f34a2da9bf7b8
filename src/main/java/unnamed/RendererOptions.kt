/*
 * Declares the settable options for rendering reflection descriptors as text: name policies,
 * modifier and annotation filtering, output format and debug mode. Most options are write-only
 * setters. Only excluded annotations, debug mode and the without-supertypes flag can be read back.
 * The two annotation-argument flags are not stored separately; they are read from the annotation
 * arguments rendering policy.
 */
package unnamed

import kotlin.reflect.jvm.internal.impl.renderer.AnnotationArgumentsRenderingPolicy
import kotlin.reflect.jvm.internal.impl.renderer.DescriptorRendererModifier
import kotlin.reflect.jvm.internal.impl.renderer.ParameterNameRenderingPolicy
import kotlin.reflect.jvm.internal.impl.renderer.RenderingFormat
import kotlin.reflect.jvm.internal.impl.name.FqName
import kotlin.reflect.jvm.internal.impl.renderer.ClassifierNamePolicy

public interface RendererOptions {
    public fun setWithDefinedIn(value: Boolean)
    public fun setParameterNameRenderingPolicy(value: ParameterNameRenderingPolicy)
    public fun setWithoutSuperTypes(value: Boolean)
    public fun isWithoutSuperTypes(): Boolean
    public fun setClassifierNamePolicy(value: ClassifierNamePolicy)
    public fun setModifiersRendered(value: Boolean)
    public fun setNormalizedVisibilities(value: Boolean)
    public var debugMode: Boolean
    public fun setRenderingFormat(value: RenderingFormat)
    public val excludedAnnotationClasses: Set<FqName>
    public val annotationArgumentsRenderingPolicy: AnnotationArgumentsRenderingPolicy
    public fun setExcludedAnnotationClasses(value: Set<FqName>)
    public fun setModifiers(value: Set<DescriptorRendererModifier?>)
    public fun setAlwaysRenderModifiers(value: Boolean)
    public fun setUnitReturnTypeRendered(value: Boolean)

    /**
     * Has a default getter, so implementers don't override it. It follows the policy value, so it
     * can only change through the policy.
     */
    public val isIncludeAnnotationArguments: Boolean
        get() = annotationArgumentsRenderingPolicy.includeAnnotationArguments

    /**
     * Uses the same delegation as above, reading the policy's flag for empty annotation arguments.
     */
    public val isIncludeEmptyAnnotationArguments: Boolean
        get() = annotationArgumentsRenderingPolicy.includeEmptyAnnotationArguments
}
