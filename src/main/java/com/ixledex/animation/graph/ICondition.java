package com.ixledex.animation.graph;

/**
 * A condition of a {@link TransitionNode}: while the node is on input "from" and the condition
 * holds, the node moves to input "to".
 */
public interface ICondition {

    /**
     * Returns true if the condition holds for the parameters of the graph.
     */
    boolean evaluate(AnimGraph graph);

    /**
     * Returns the input index the transition starts from.
     */
    int getFrom();

    /**
     * Returns the input index the transition goes to.
     */
    int getTo();
}
