/*
 * Empty final class that declares no fields, constructors or methods.
 */
package collada;

final public class AlphaModeSwitchMap {

}
