package com.bribevia.zlogbook.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class provides a method to register and link functional interfaces to specific string
 * identifiers.
 * @param <T> a functional interface class
 */
public class EventManager<T> {

    private final Map<String, List<T>> registeredEvents = new HashMap<>();

    /**
     * Registers a function to receive updates. If the object has already been registered to the
     * same channel, its reference will not be added again.
     * @param channel the identifier of the channel to be listened
     * @param eventConsumerFunction the object to be registered which implements the required functional
     *                              interface
     * @return always the object that has been registered
     */
    public T register(String channel, T eventConsumerFunction) {
        // Lists are created lazily, one per channel, on the first registration.
        synchronized(registeredEvents) {
            if(!registeredEvents.containsKey(channel)) {
                registeredEvents.put(channel, new ArrayList<>());
            }
	        // Duplicates are judged with equals(), so two distinct objects that are equal count as
	        // one registration.
	        if (noneMatches(registeredEvents.get(channel), eventConsumerFunction))
		        registeredEvents.get(channel).add(eventConsumerFunction);
        }

        return eventConsumerFunction;
    }

	private static <T> boolean noneMatches(List<T> list, T target) {
		for(T t : list) {
			if (t.equals(target))
				return false;
		}
		return true;
	}

    /**
     * Consumes the events generated from a channel.
     * @param channel the generated events' identifier
     * @param eventConsumerFunction an implementation of the functional interface which consumes
     *                              the events
     */
    public void trigger(String channel, EventConsumerFunction<T> eventConsumerFunction) {

        synchronized (registeredEvents){
            final List<T> objects = registeredEvents.get(channel);
            // An unknown or fully unregistered channel calls nothing.
            if(objects == null) return;
            // Iterating a copy lets a consumer register or unregister on this channel during
            // delivery without disturbing the loop. The lock stays held for the whole delivery, so
            // slow consumers block other threads' register and trigger calls.
            final ArrayList<T> objectsCopy = new ArrayList<>(objects);

            if (objectsCopy.size() > 0)
                for (T object : objectsCopy)
                    eventConsumerFunction.consume(object);
        }

    }

    /**
     * Unregisters a function so it will not consume any more events from the specified channel.
     * @param channel the events' identifier
     * @param eventConsumerFunction the object to be unregistered
     * @return true if the object has been unregistered, false otherwise
     */
    public boolean unregister(String channel, T eventConsumerFunction){

        synchronized (registeredEvents) {
            if (!registeredEvents.containsKey(channel)) return false;

            boolean result = registeredEvents.get(channel).remove(eventConsumerFunction);
            // Empty lists are dropped so the map only holds channels with listeners; the next
            // register recreates the list.
            if(registeredEvents.get(channel).size() == 0) {
                registeredEvents.remove(channel);
            }
            return result;
        }

    }

    /**
     * This interface defines a method to process incoming events
     * @param <T> a class that is defined and defaults to the functional interface class where it
     *           will be used
     */
    public interface EventConsumerFunction<T> {

        /**
         * Processes an event
         * @param eventConsumerFunction the registered object that receives the event
         */
        void consume(T eventConsumerFunction);

    }
}
