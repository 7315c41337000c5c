/**
 * The source an EntryInfo describes; it carries nothing of its own.
 */
public final class SourceHeader {
}
