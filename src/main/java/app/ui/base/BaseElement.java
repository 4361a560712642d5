/*
 * Empty abstract root type for UI elements.
 */
package app.ui.base;

public abstract class BaseElement {
}
