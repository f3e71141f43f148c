/*
 * Declares a final, package-private class with no fields or methods.
 */
package collada;

final class ColladaEnumSwitchMap {

}
