// Stand-in for the JSR-184 (M3G) class World: it keeps the state that callers read back and draws nothing.
package javax.microedition.m3g;

/**
 * Lacks M3G World's own members, such as setActiveCamera and setBackground.
 */
public class World extends Group {
}
