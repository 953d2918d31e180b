/*
 * Callback that the splash screen calls once its delay ends.
 */
package unnamed;

public interface SabinUI {
    void startMe();
}
