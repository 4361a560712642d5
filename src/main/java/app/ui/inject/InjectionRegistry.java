/*
 * Collects view-binding listeners into whichever registry is installed as current, then passes
 * each one a ViewFinder in registration order. register is ignored while no registry is current,
 * and duplicates are kept once.
 */
package app.ui.inject;

import java.util.LinkedHashSet;
import java.util.Set;

public class InjectionRegistry {
    private static InjectionRegistry current;

    private final Set<ViewInjectable> listeners = new LinkedHashSet<>();

    /**
     * Returns the prior registry so the caller can reinstate it afterwards.
     */
    public static InjectionRegistry swapCurrent(InjectionRegistry next) {
        InjectionRegistry previous = current;
        current = next;
        return previous;
    }

    public static void register(ViewInjectable listener) {
        if (current != null) {
            current.listeners.add(listener);
        }
    }

    public void injectAll(ViewFinder finder) {
        for (ViewInjectable listener : listeners) {
            listener.injectViews(finder);
        }
    }
}
