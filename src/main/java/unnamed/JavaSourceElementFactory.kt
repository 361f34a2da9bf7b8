package unnamed

object JavaSourceElementFactory : Transformer2 {
    override fun transform(javaElement: JavaElement): JavaElementSource {
        // Throws ClassCastException for any element that is not a RuntimeJavaElement.
        return JavaSourceElement(javaElement as RuntimeJavaElement)
    }

    class JavaSourceElement(private val javaElement: RuntimeJavaElement) : JavaElementSource {
        /**
         * No source file is ever reported for these elements.
         */
        override fun getSourceFile(): SourceElement = SourceElement.NO_SOURCE_FILE

        override fun getJavaElement(): RuntimeJavaElement = javaElement

        override fun toString(): String = JavaSourceElement::class.java.name + ": " + javaElement
    }
}
