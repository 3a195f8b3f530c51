/*
 * Declares tick(), the one callback implementers must provide.
 */
package unnamed;

public interface Updatable {
    void tick();
}
