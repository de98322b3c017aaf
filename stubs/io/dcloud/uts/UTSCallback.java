/* Stand-in for the UTS runtime's JS callback; the host implements invoke. */
package io.dcloud.uts;

public abstract class UTSCallback {
    /** Any value the plug-in keeps with the callback; null at first. */
    public Object fnJS;

    /** Hands the arguments to the JS function. */
    public abstract void invoke(Object... args);
}
