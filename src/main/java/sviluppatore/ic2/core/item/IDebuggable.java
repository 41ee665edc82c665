/*
 * Lets an object report whether it is debuggable and supply debug text.
 */
package sviluppatore.ic2.core.item;

public interface IDebuggable {
    public boolean isDebuggable();

    public String getDebugText();
}
