// Stand-in for Pikkel (com.github.yamamotoj, not served by any registry here): the interface the app's
// activities and fragments implement (by delegation to PikkelDelegate, or by forwarding to a held one).
// Java on purpose: the app's overrides mix Bundle / Bundle? and <T> / <T : Any>, which only all compile
// against platform types.
package com.github.yamamotoj.pikkel;

import android.os.Bundle;

import kotlin.properties.ReadWriteProperty;

public interface Pikkel {

    /** The Bundle holding the state values (as last saved or restored). */
    Bundle getPikkelBundle();

    /** Reads the state values back from a saved instance state; a null Bundle restores nothing. */
    void restoreInstanceState(Bundle savedInstanceState);

    /** Writes every state value into outState. */
    void saveInstanceState(Bundle outState);

    /** A property delegate whose value starts at initial and is saved / restored by name. */
    <T> ReadWriteProperty<Pikkel, T> state(T initial);
}
