/*
 * Stand-in for androidx.credentials' provider controller base under the shrunk build's name
 * (androidx.credentials is not served by Maven Central as a jar): the common base of the
 * controllers that run one credential flow. The controllers here declare all they use.
 */
package base;

public abstract class Quad {
}
