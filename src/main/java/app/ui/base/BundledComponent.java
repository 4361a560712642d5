/*
 * Abstract component that keeps its state in a Bundle and whose build produces an F.
 */
package app.ui.base;

import android.os.Bundle;

public abstract class BundledComponent<I extends BundledComponent<I, F>, F> extends BaseElement {
    protected Bundle state=new Bundle();

    public abstract F build();
}
