package unnamed

import kotlin.reflect.jvm.internal.impl.types.typeUtil.asTypeProjection

object TypeSubstitutionUtils {
    /**
     * Maps each of from's type parameters, by position, to the default type of to's matching
     * parameter.
     */
    fun buildSubstitutor(
        from: DeclarationDescriptor,
        to: DeclarationDescriptor
    ): ConstructorTypeSubstitution {
        val fromParams = from.declaredTypeParameters
        val toParams = to.declaredTypeParameters
        assert(fromParams.size == toParams.size)
        return ConstructorTypeSubstitution.fromConstructorMap(
            (fromParams.map { it.typeConstructor } zip toParams.map { it.defaultType.asTypeProjection() })
                .toMap()
        )
    }
}
