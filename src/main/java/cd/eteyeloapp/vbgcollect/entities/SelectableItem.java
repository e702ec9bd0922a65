/*
 * Abstract base holding one package-private selection flag, false by default.
 */
package cd.eteyeloapp.vbgcollect.entities;

public abstract class SelectableItem {
    boolean selected;
}
