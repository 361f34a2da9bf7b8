/*
 * Maps protobuf metadata enums for class kind, modality and variance onto the matching Kotlin
 * descriptor enums, with one stateless function for each.
 */
package unnamed

import kotlin.reflect.jvm.internal.impl.descriptors.ClassKind
import kotlin.reflect.jvm.internal.impl.descriptors.Modality
import kotlin.reflect.jvm.internal.impl.metadata.ProtoBuf
import kotlin.reflect.jvm.internal.impl.types.Variance

object ProtoTypeConverter {
    /**
     * A null or unlisted kind falls back to CLASS; OBJECT and COMPANION_OBJECT both become OBJECT,
     * so the companion distinction does not survive this mapping.
     */
    fun toClassKind(kind: ProtoBuf.Class.Kind?): ClassKind = when (kind) {
        ProtoBuf.Class.Kind.CLASS -> ClassKind.CLASS
        ProtoBuf.Class.Kind.INTERFACE -> ClassKind.INTERFACE
        ProtoBuf.Class.Kind.ENUM_CLASS -> ClassKind.ENUM_CLASS
        ProtoBuf.Class.Kind.ENUM_ENTRY -> ClassKind.ENUM_ENTRY
        ProtoBuf.Class.Kind.ANNOTATION_CLASS -> ClassKind.ANNOTATION_CLASS
        ProtoBuf.Class.Kind.OBJECT, ProtoBuf.Class.Kind.COMPANION_OBJECT -> ClassKind.OBJECT
        else -> ClassKind.CLASS
    }

    /**
     * A null or unlisted modality gives FINAL, the same as an explicit FINAL.
     */
    fun toModality(modality: ProtoBuf.Modality?): Modality = when (modality) {
        ProtoBuf.Modality.OPEN -> Modality.OPEN
        ProtoBuf.Modality.ABSTRACT -> Modality.ABSTRACT
        ProtoBuf.Modality.SEALED -> Modality.SEALED
        ProtoBuf.Modality.FINAL -> Modality.FINAL
        else -> Modality.FINAL
    }

    /**
     * STAR has no Variance counterpart, so callers must handle star projections before calling;
     * passing STAR throws an IllegalArgumentException that names the projection.
     */
    fun toProjectionVariance(projection: ProtoBuf.Type.Argument.Projection): Variance = when (projection) {
        ProtoBuf.Type.Argument.Projection.IN -> Variance.IN_VARIANCE
        ProtoBuf.Type.Argument.Projection.OUT -> Variance.OUT_VARIANCE
        ProtoBuf.Type.Argument.Projection.INV -> Variance.INVARIANT
        ProtoBuf.Type.Argument.Projection.STAR -> throw IllegalArgumentException(
            "Only IN, OUT and INV are supported. Actual argument: $projection"
        )
    }

    /**
     * The parameter is non-null and the when covers all three variances, so no fallback branch is
     * needed.
     */
    fun toTypeParameterVariance(variance: ProtoBuf.TypeParameter.Variance): Variance = when(variance) {
        ProtoBuf.TypeParameter.Variance.IN -> Variance.IN_VARIANCE
        ProtoBuf.TypeParameter.Variance.OUT -> Variance.OUT_VARIANCE
        ProtoBuf.TypeParameter.Variance.INV -> Variance.INVARIANT
    }
}
