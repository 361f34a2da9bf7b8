package unnamed

import java.lang.annotation.Annotation

class ReflectAnnotationSource(val annotation: Annotation) : SourceElementProvider {
    override val source: SourceElement
        get() = SourceElement.NO_SOURCE_FILE
}
