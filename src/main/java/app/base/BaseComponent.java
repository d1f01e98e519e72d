/*
 * Declares an empty abstract class that can only serve as a supertype.
 */
package app.base;

public abstract class BaseComponent {
}
