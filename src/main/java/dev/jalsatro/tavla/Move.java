/*
 * One checker step from a relative point to another, using one die value.
 */
package dev.jalsatro.tavla;

public record Move(int from, int to, int die) {
}
