/*
 * Declares an empty class with no fields or methods.
 */
package dash.com.dashlytics.factory;

public class URLFactoryError {
}
