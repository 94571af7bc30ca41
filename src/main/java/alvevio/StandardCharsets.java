/*
 * An empty class; because it shares the package, the sibling classes write
 * java.nio.charset.StandardCharsets in full.
 */
package alvevio;

class StandardCharsets {
}
