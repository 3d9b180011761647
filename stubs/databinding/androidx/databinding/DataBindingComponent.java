// Stand-in for the androidx data-binding runtime, which no registry here serves: the members the app calls.
package androidx.databinding;

/** Carries binding adapters to generated bindings; this app declares none. */
public interface DataBindingComponent {
}
