/*
 * Eagerly built singleton, created when the class loads, that owns one Messaging controller; every
 * getInstance caller shares that same controller.
 */
package com.evdedex.messaging;

/**
 * Holds the process's one messaging controller.
 */
public class MessagingFactory {

    private static final MessagingFactory sInstance = new MessagingFactory();

    private final Messaging mController = new Messaging();

    public static MessagingFactory getInstance() {
        return sInstance;
    }

    public Messaging getController() {
        return mController;
    }
}
