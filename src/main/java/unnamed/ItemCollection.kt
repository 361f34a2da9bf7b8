package unnamed

/**
 * Collection typed to CollectionItem elements; it adds no members of its own.
 */
interface ItemCollection : Collection<CollectionItem>
