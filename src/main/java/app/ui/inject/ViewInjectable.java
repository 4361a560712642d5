/*
 * Implemented by objects that bind their views through a ViewFinder.
 */
package app.ui.inject;

public interface ViewInjectable {
    void injectViews(ViewFinder finder);
}
