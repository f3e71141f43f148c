package com.ixledex.gamekit;

/**
 * A service that a game offers to its script components, registered with
 * {@link Game#addService(IService)} and found by its class.
 */
public interface IService {
}
