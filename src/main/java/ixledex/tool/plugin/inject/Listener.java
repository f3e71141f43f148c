/*
 * Immutable record of one listener method with its component class, event class and call type;
 * Lombok supplies getters and equality over all four.
 */
package ixledex.tool.plugin.inject;

import ixledex.tool.plugin.event.IEvent;

import java.lang.reflect.Method;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@EqualsAndHashCode
@RequiredArgsConstructor
public class Listener {
  private final Class componentClass;
  private final Method method;
  private final Class<? extends IEvent> eventClass;
  private final ListenerCallType callType;
}
