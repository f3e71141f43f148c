/*
 * Sends one call to an ordered list of receivers; the array is copied when the message is built,
 * so later edits to the caller's array leave the message unchanged.
 */
package com.ixledex.gamekit;

/**
 * A message that a component sends to the methods of other components, set up in the world
 * editor as a list of receivers.
 */
public final class Message {

    private final MessageReceiver[] receivers;

    public Message(MessageReceiver[] receivers) {
        if (receivers == null) {
            throw new IllegalArgumentException();
        }
        this.receivers = receivers.clone();
    }

    /**
     * Calls every receiver in order with the given arguments.
     */
    public void send(Object... args) {
        // A receiver that throws ends the send, and the receivers after it are not called.
        for (MessageReceiver receiver : receivers) {
            receiver.receive(args);
        }
    }
}
