/*
 * Declares a package-private final class with no members.
 */
package collada;

final class EnumSwitchMaps {
}
