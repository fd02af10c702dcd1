package co.in.valdero.b2ovasoolsheet.data.local;

/**
 * Type converters named by AppDatabase. Every entity column is a String, a number or a boolean,
 * which Room stores as they are, so no conversion is needed.
 */
public class Converters {
}
